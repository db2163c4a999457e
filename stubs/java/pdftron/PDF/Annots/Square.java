// Stand-in for the PDF SDK (not served): a square annotation.
package pdftron.PDF.Annots;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;

import pdftron.PDF.Annot;
import pdftron.PDF.ColorPt;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Square extends Annot {

    protected Square(PDAnnotationSquareCircle square) {
        super(square);
    }

    public static Square create(PDFDoc doc, Rect pos) {
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        square.setRectangle(toPDRectangle(pos));
        return new Square(square);
    }

    /** A null colour leaves the border colour unset. Only RGB (3 components) is kept. */
    public void setColor(ColorPt color, int components) {
        if (color != null) {
            mAnnot.setColor(toPDColor(color));
        }
    }

    /**
     * The components count is ignored here and RGB is always kept, while the SDK reads that count.
     */
    public void setInteriorColor(ColorPt color, int components) {
        if (color != null) {
            ((PDAnnotationSquareCircle) mAnnot).setInteriorColor(toPDColor(color));
        }
    }

    public void setOpacity(double opacity) {
        ((PDAnnotationSquareCircle) mAnnot).setConstantOpacity((float) opacity);
    }
}
