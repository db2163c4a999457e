// Stand-in for the PDF SDK (not served): a link annotation.
package pdftron.PDF.Annots;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class Link extends Annot {

    protected static final String[] HIGHLIGHT_MODES = {
            PDAnnotationLink.HIGHLIGHT_MODE_NONE, PDAnnotationLink.HIGHLIGHT_MODE_INVERT,
            PDAnnotationLink.HIGHLIGHT_MODE_OUTLINE, PDAnnotationLink.HIGHLIGHT_MODE_PUSH};

    /** Wraps a link annotation dictionary, as the SDK does. */
    public Link(Obj d) {
        super(new PDAnnotationLink((COSDictionary) d.getCOSObject()));
    }

    public static Link create(PDFDoc doc, Rect pos, Action action) {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(toPDRectangle(pos));
        link.getCOSObject().setItem(COSName.A, action.getSDFObj().getCOSObject());
        return new Link(new Obj(link.getCOSObject()));
    }

    /** 0 none, 1 invert, 2 outline, 3 push. */
    public void setHighlightingMode(int mode) {
        ((PDAnnotationLink) mAnnot).setHighlightMode(HIGHLIGHT_MODES[mode]);
    }

    /** The link's action, or null when it has none. */
    public Action getAction() {
        COSDictionary action = (COSDictionary) mAnnot.getCOSObject().getDictionaryObject(COSName.A);
        return action == null ? null : new Action(new Obj(action));
    }
}
