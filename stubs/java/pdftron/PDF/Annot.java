// Stand-in for the PDF SDK (not served): a page annotation, backed by a PDFBox annotation.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class Annot {

    protected final PDAnnotation mAnnot;

    protected Annot(PDAnnotation annot) {
        mAnnot = annot;
    }

    public BorderStyle getBorderStyle() {
        COSBase style = mAnnot.getCOSObject().getDictionaryObject(COSName.BS);
        return new BorderStyle(style instanceof COSDictionary
                ? new PDBorderStyleDictionary((COSDictionary) style) : new PDBorderStyleDictionary());
    }

    public void setBorderStyle(BorderStyle style) {
        mAnnot.getCOSObject().setItem(COSName.BS, style.mStyle);
    }

    protected static PDRectangle toPDRectangle(Rect rect) {
        return new PDRectangle((float) rect.x1, (float) rect.y1,
                (float) (rect.x2 - rect.x1), (float) (rect.y2 - rect.y1));
    }

    protected static PDColor toPDColor(ColorPt color) {
        return new PDColor(new float[]{(float) color.r, (float) color.g, (float) color.b}, PDDeviceRGB.INSTANCE);
    }

    public static class BorderStyle {

        final PDBorderStyleDictionary mStyle;

        BorderStyle(PDBorderStyleDictionary style) {
            mStyle = style;
        }

        public void setWidth(double width) {
            mStyle.setWidth((float) width);
        }
    }
}
