// Stand-in for the PDF SDK (not served): a document, opened and held by Apache PDFBox.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import pdftron.Common.PDFNetException;

public class PDFDoc {

    final PDDocument mDoc;
    final ReentrantLock mLock = new ReentrantLock();

    public PDFDoc(String filePath) throws PDFNetException {
        try {
            mDoc = PDDocument.load(new File(filePath));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Page by 1-based number; null when there is no such page. */
    public Page getPage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > mDoc.getNumberOfPages()) {
            return null;
        }
        return new Page(mDoc.getPage(pageNumber - 1));
    }

    public int getPageCount() throws PDFNetException {
        return mDoc.getNumberOfPages();
    }

    public boolean tryLock() throws PDFNetException {
        return mLock.tryLock();
    }

    public void unlock() {
        mLock.unlock();
    }

    void close() {
        try {
            mDoc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
