// Stand-in for the osm coordinate library that no registry serves: a point in some coordinate
// system, x east (or longitude) and y north (or latitude).
package osm;

public class GeoPoint {
    private final double x;
    private final double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
