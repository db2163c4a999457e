// Stand-in for the PDF SDK (not served): an image element placed by a matrix.
package pdftron.PDF;

import pdftron.Common.Matrix2D;

public class Element {

    final Image mImage;
    final Matrix2D mMatrix;
    final GState mGState = new GState();

    Element(Image image, Matrix2D matrix) {
        mImage = image;
        mMatrix = matrix;
    }

    /** The box of the unit square the image fills, after the matrix. */
    public Rect getBBox() {
        double[] xs = {mMatrix.h, mMatrix.a + mMatrix.h, mMatrix.c + mMatrix.h, mMatrix.a + mMatrix.c + mMatrix.h};
        double[] ys = {mMatrix.v, mMatrix.b + mMatrix.v, mMatrix.d + mMatrix.v, mMatrix.b + mMatrix.d + mMatrix.v};
        double x1 = xs[0], x2 = xs[0], y1 = ys[0], y2 = ys[0];
        for (int i = 1; i < 4; i++) {
            x1 = Math.min(x1, xs[i]);
            x2 = Math.max(x2, xs[i]);
            y1 = Math.min(y1, ys[i]);
            y2 = Math.max(y2, ys[i]);
        }
        return new Rect(x1, y1, x2, y2);
    }

    public GState getGState() {
        return mGState;
    }
}
