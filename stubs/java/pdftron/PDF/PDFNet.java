// Stand-in for the PDF SDK (not served): there is nothing to set up; the licence key is kept as
// the code passes it, and nothing here checks or replaces it.
package pdftron.PDF;

import android.content.Context;

public class PDFNet {
    static String licenseKey;

    public static void initialize(Context context, int resourceId, String licenseKey) {
        PDFNet.licenseKey = licenseKey;
    }
}
