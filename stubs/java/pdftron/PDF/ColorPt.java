// Stand-in for the PDF SDK (not served): an RGB colour, each part 0..1.
package pdftron.PDF;

public class ColorPt {

    protected double r, g, b;

    public ColorPt(double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
