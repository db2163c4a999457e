// Stand-in for the PDF SDK (not served): builds elements for an ElementWriter.
package pdftron.PDF;

import pdftron.Common.Matrix2D;

public class ElementBuilder {

    public Element createImage(Image image, Matrix2D matrix) {
        return new Element(image, matrix);
    }

    public void destroy() {
    }
}
