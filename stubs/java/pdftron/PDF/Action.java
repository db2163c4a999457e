// Stand-in for the PDF SDK (not served): a PDF action dictionary.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;

import pdftron.SDF.Obj;

public class Action {

    public static final int e_GoTo = 0;
    public static final int e_URI = 5;

    protected final Obj mObj;

    /** Wraps an action dictionary, as the SDK does. */
    public Action(Obj obj) {
        mObj = obj;
    }

    public static Action createURI(PDFDoc doc, String uri) {
        PDActionURI action = new PDActionURI();
        action.setURI(uri);
        return new Action(new Obj(action.getCOSObject()));
    }

    /** e_URI, e_GoTo, or -1 for any other kind. */
    public int getType() {
        String type = ((COSDictionary) mObj.getCOSObject()).getNameAsString(COSName.S);
        if ("URI".equals(type)) {
            return e_URI;
        }
        if ("GoTo".equals(type)) {
            return e_GoTo;
        }
        // Other kinds give -1 in this stub, while the SDK has its own constant for each action
        // kind.
        return -1;
    }

    public Obj getSDFObj() {
        return mObj;
    }
}
