// Stand-in for the PDF SDK (not served): an affine matrix, a b c d h v as in PDF.
package pdftron.Common;

public class Matrix2D {

    public double a = 1, b = 0, c = 0, d = 1, h = 0, v = 0;

    /** The identity matrix. */
    public Matrix2D() {
    }
}
