// Stand-in for the osm coordinate library that no registry serves: converts points between the
// coordinate systems the scrapers meet, on proj4j.
package osm;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

public class GeoTrans {
    /** Longitude and latitude on WGS84. */
    public static final int GEO = 0;
    /** Korean TM of the central belt (Bessel, origin 127E 38N, false origin 200000, 500000), which NGIS uses. */
    public static final int TM = 2;

    private static final CRSFactory FACTORY = new CRSFactory();

    private static CoordinateReferenceSystem system(int type) {
        switch (type) {
            case GEO:
                return FACTORY.createFromParameters("GEO", "+proj=longlat +datum=WGS84 +no_defs");
            case TM:
                return FACTORY.createFromParameters("TM", "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000"
                        + " +ellps=bessel +towgs84=-146.43,507.89,681.46,0,0,0,0 +units=m +no_defs");
            default:
                throw new IllegalArgumentException("unsupported coordinate type: " + type);
        }
    }

    public static GeoPoint convert(int srcType, int dstType, GeoPoint point) {
        ProjCoordinate result = new ProjCoordinate();
        new BasicCoordinateTransform(system(srcType), system(dstType))
                .transform(new ProjCoordinate(point.getX(), point.getY()), result);
        return new GeoPoint(result.x, result.y);
    }
}
