package com.melvarex.viewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The PDF opened as the reader opens it: with or without password, wrong password, missing
 * or damaged file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFCoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void writePdf(String name, String userPassword) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) document.addPage(new PDPage());
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(new File(folder.getRoot(), name));
        }
    }

    private ReaderDataHolder open(String name, String password) {
        return ReaderDataHolder.newInstance(folder.getRoot().getPath(), name, password);
    }

    @Test
    public void protectedDocumentOpensWithItsKeyOnly() throws Exception {
        writePdf("issue.pdf", "key42");
        assertEquals(3, open("issue.pdf", "key42").getDocumentPagesCount());

        ReaderDataHolder wrongKey = open("issue.pdf", "other");
        assertEquals(0, wrongKey.getDocumentPagesCount());
        assertTrue(wrongKey.getPDFCore().needsPassword());
        assertNull(wrongKey.getPDFCore().thumbOfPageAtPosition(0, 100));
    }

    @Test
    public void documentWithoutPasswordCountsItsPages() throws Exception {
        writePdf("issue.pdf", null);
        ReaderDataHolder holder = open("issue.pdf", "key42");
        assertFalse(holder.getPDFCore().needsPassword());
        assertEquals(3, holder.getDocumentPagesCount());
        // the older reader opens it the same way
        assertEquals(3, com.melvarex.readerpdfproto.controller.ReaderDataHolder
                .newInstance(folder.getRoot().getPath(), "issue.pdf", "key42").getDocumentPagesCount());
    }

    @Test
    public void missingOrDamagedFileGivesNoCoreAndNoPage() throws Exception {
        assertNull(open("absent.pdf", "key42").getPDFCore());
        Files.write(new File(folder.getRoot(), "broken.pdf").toPath(), "%PDF-1.4 not a document".getBytes());
        ReaderDataHolder damaged = open("broken.pdf", "key42");
        assertNull(damaged.getPDFCore());
        assertEquals(0, damaged.getDocumentPagesCount());
    }
}
