// Stand-in for the PDF SDK (not served): the graphics state of an element.
package pdftron.PDF;

public class GState {

    double mFillOpacity = 1;

    public void setFillOpacity(double opacity) {
        mFillOpacity = opacity;
    }
}
