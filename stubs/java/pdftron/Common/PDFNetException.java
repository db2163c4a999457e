// Stand-in for the PDF SDK (not served): the SDK's checked exception.
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(Throwable cause) {
        super(cause);
    }
}
