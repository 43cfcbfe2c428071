/*
 * Drives MuPDFActivity under Robolectric from an intent carrying the content id, name, play mode,
 * document root and document file name. Each test copies the sample PDF into a temporary folder as
 * 3001.pdf, starts the activity and drains the main looper, then checks what happens on close or
 * on restore. A close must finish with RESULT_OK, the DEFAULT close action and the content id,
 * leaving no reader_data_holder fragment. The restore test clears the static ReaderDataHolder by
 * reflection, so only the saved Bundle can bring the document back.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The older reader opened on an issue's PDF (3 pages) as its extras name it, and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MuPDFActivity> open(String documentName) throws Exception {
        // REPLACE_EXISTING lets one test call open twice into the same temporary folder.
        Files.copy(new File("stubs/server/data/issues/sample.pdf").toPath(), new File(folder.getRoot(), "3001.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MuPDFActivity.class)
                .putExtra("CONTENT_ID", "3001").putExtra("CONTENT_NAME", "Numéro 3001").putExtra("PLAY_MODE", "FULL")
                .putExtra("DOCROOTDIR", folder.getRoot().getPath()).putExtra("DOCUMENT_NAME", documentName);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what it posted.
        ActivityController<MuPDFActivity> controller = Robolectric.buildActivity(MuPDFActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void assertClosedWithDefaultAction(MuPDFActivity reader) {
        // The finish and result may be set by posted work, so the looper is drained before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("DEFAULT", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("3001", shadowOf(reader).getResultIntent().getStringExtra("CONTENT_ID"));
        // Closing must leave no fragment tagged reader_data_holder behind.
        assertNull(reader.getFragmentManager().findFragmentByTag("reader_data_holder"));
    }

    @Test
    public void backAndTheExitButtonCloseWithTheCloseAction() throws Exception {
        MuPDFActivity reader = open("3001.pdf").get();
        reader.onBackPressed();
        assertClosedWithDefaultAction(reader);

        // A second, separate reader over the same file, so the exit button is checked from a fresh
        // start.
        reader = open("3001.pdf").get();
        reader.findViewById(R.id.menu_exit_button).performClick();
        assertClosedWithDefaultAction(reader);
    }

    @Test
    public void missingDocumentOpensAnEmptyReader() throws Exception {
        // absent.pdf is never copied, so the reader opens without a document yet still closes the
        // usual way.
        MuPDFActivity reader = open("absent.pdf").get();
        reader.onBackPressed();
        assertClosedWithDefaultAction(reader);
    }

    @Test
    public void readerRestoredAfterTheProcessWasKilledOpensTheIssue() throws Exception {
        ActivityController<MuPDFActivity> first = open("3001.pdf");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // The holder is a private static field, reachable only through reflection.
        Field holder = ReaderDataHolder.class.getDeclaredField("readerDataHolder");
        holder.setAccessible(true);
        holder.set(null, null); // a new process: no static holder, only the saved state

        // Same intent, restored from the saved Bundle: three pages means the document was reopened
        // from that state alone.
        Robolectric.buildActivity(MuPDFActivity.class, first.getIntent()).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount());
    }
}
