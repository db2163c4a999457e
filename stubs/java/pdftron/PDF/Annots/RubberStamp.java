// Stand-in for the PDF SDK (not served): a rubber stamp annotation.
package pdftron.PDF.Annots;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class RubberStamp extends Annot {

    protected RubberStamp(PDAnnotationRubberStamp stamp) {
        super(stamp);
    }

    public static RubberStamp create(PDFDoc doc, Rect pos) {
        PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
        stamp.setRectangle(toPDRectangle(pos));
        return new RubberStamp(stamp);
    }

    /** Sets the normal appearance to the given form; a null form leaves the stamp as it is. */
    public void setAppearance(Obj appearance) {
        if (appearance != null) {
            PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
            dictionary.setNormalAppearance(new PDAppearanceStream((COSStream) appearance.getCOSObject()));
            mAnnot.setAppearance(dictionary);
        }
    }
}
