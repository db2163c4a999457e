// Stand-in for the PDF SDK (not served): a page of a document, backed by a PDFBox page.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;

import java.io.IOException;

import pdftron.Common.PDFNetException;

public class Page {

    final PDPage mPage;

    Page(PDPage page) {
        mPage = page;
    }

    public double getPageWidth() {
        // Ignores /Rotate, unlike the SDK, whose width and height account for rotation.
        return mPage.getCropBox().getWidth();
    }

    public double getPageHeight() {
        return mPage.getCropBox().getHeight();
    }

    /** Adds the annotation on top of the page's others. */
    public void annotPushBack(Annot annot) throws PDFNetException {
        try {
            mPage.getAnnotations().add(annot.mAnnot);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
