// Stand-in for the PDF SDK (not served): a low-level PDF object, backed by a PDFBox COS object.
package pdftron.SDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Obj {

    protected final COSBase mBase;

    /** Wraps a PDFBox object; used by the other stand-in classes. */
    public Obj(COSBase base) {
        mBase = base;
    }

    /** The wrapped PDFBox object; used by the other stand-in classes. */
    public COSBase getCOSObject() {
        return mBase;
    }

    public void putRect(String key, double x1, double y1, double x2, double y2) {
        PDRectangle rect = new PDRectangle((float) x1, (float) y1, (float) (x2 - x1), (float) (y2 - y1));
        ((COSDictionary) mBase).setItem(key, rect.getCOSArray());
    }

    public void putName(String key, String name) {
        ((COSDictionary) mBase).setName(key, name);
    }

    /** The dictionary entry under key, or null when there is none. */
    public Obj findObj(String key) {
        COSBase value = ((COSDictionary) mBase).getDictionaryObject(key);
        return value == null ? null : new Obj(value);
    }

    public String getAsPDFText() {
        return ((COSString) mBase).getString();
    }
}
