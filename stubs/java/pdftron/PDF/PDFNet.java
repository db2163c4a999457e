// Stand-in for the PDF SDK (not served): there is nothing to set up and no licence key is read.
package pdftron.PDF;

import android.content.Context;

public class PDFNet {

    public static void initialize(Context context, int resourceId, String licenseKey) {
    }
}
