// Stand-in for the PDF SDK (not served): an image XObject made from a bitmap with PDFBox.
package pdftron.PDF;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import pdftron.Common.PDFNetException;

public class Image {

    final PDImageXObject mImage;

    protected Image(PDImageXObject image) {
        mImage = image;
    }

    /**
     * The bitmap's colours go in as raw RGB and its alpha as a soft mask. InterruptedException is
     * declared because a caller catches it around this call.
     */
    public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        byte[] alpha = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) Color.red(pixels[i]);
            rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
            rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
            alpha[i] = (byte) Color.alpha(pixels[i]);
        }
        try {
            PDImageXObject image = new PDImageXObject(doc.mDoc, new ByteArrayInputStream(rgb), null,
                    width, height, 8, PDDeviceRGB.INSTANCE);
            PDImageXObject mask = new PDImageXObject(doc.mDoc, new ByteArrayInputStream(alpha), null,
                    width, height, 8, PDDeviceGray.INSTANCE);
            image.getCOSObject().setItem(COSName.SMASK, mask);
            return new Image(image);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
