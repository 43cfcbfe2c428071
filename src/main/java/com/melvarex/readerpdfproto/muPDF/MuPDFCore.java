package com.melvarex.readerpdfproto.muPDF;

import com.melvarex.viewer.core.PDFCore;

/**
 * The older reader's name for the PDF engine: the same core under its former method names.
 */
public class MuPDFCore extends PDFCore {

    public MuPDFCore(String documentPath) throws Exception {
        super(documentPath);
    }

    public int countPages() {
        return getPageCount();
    }

    public int getDisplayPages() {
        return getDisplayedPagesCount();
    }

    public void setDisplayPages(int displayPages) {
        setDisplayedPagesCount(displayPages);
    }
}
