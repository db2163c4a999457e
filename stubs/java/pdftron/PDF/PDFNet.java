// Stand-in for the PDF SDK (not served): keeps the licence key as the caller passes it.
package pdftron.PDF;

import android.content.Context;

public class PDFNet {

    protected static String sLicenseKey;

    public static void initialize(Context context, int resourceId, String licenseKey) {
        sLicenseKey = licenseKey;
    }
}
