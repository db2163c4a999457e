// Stand-in for the PDF SDK (not served): writes elements into a new form XObject with PDFBox.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class ElementWriter {

    protected PDFormXObject mForm;
    protected PDPageContentStream mStream;

    public void begin(PDFDoc doc) throws PDFNetException {
        try {
            mForm = new PDFormXObject(doc.mDoc);
            mForm.setResources(new PDResources());
            mStream = new PDPageContentStream(doc.mDoc, mForm, mForm.getStream().createOutputStream());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public void writeElement(Element element) throws PDFNetException {
        try {
            mStream.saveGraphicsState();
            // Only fill opacity is taken from the element's graphics state here, where the SDK
            // writes the whole graphics state.
            if (element.mGState.mFillOpacity != 1) {
                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                state.setNonStrokingAlphaConstant((float) element.mGState.mFillOpacity);
                mStream.setGraphicsStateParameters(state);
            }
            Matrix matrix = new Matrix((float) element.mMatrix.a, (float) element.mMatrix.b, (float) element.mMatrix.c,
                    (float) element.mMatrix.d, (float) element.mMatrix.h, (float) element.mMatrix.v);
            mStream.drawImage(element.mImage.mImage, matrix);
            mStream.restoreGraphicsState();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Finishes the content and returns the form's stream. */
    public Obj end() throws PDFNetException {
        try {
            mStream.close();
            return new Obj(mForm.getCOSObject());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * Does nothing in this stub, where the SDK frees the writer's native memory.
     */
    public void destroy() {
    }
}
