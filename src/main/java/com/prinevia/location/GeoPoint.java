/*
 * Holds a latitude and longitude in degrees and an optional timestamp, and measures the distance
 * between two points on the WGS-84 ellipsoid. distanceTo hands both coordinate pairs to the
 * private Vincenty routine, which iterates on the longitude difference and returns metres as a
 * float through a small result holder.
 */
package com.prinevia.location;

public class GeoPoint {
    private double latitude;
    private double longitude;
    private long time;


	/*
     * Vincenty earth radius (given in km)
	 */
    private static final double ZEarthRadius = 6378.137;
    // radius at poles in km
    private static final double ZEarthRadiusPolar = 6356.7523142;
    // flattening
    private static final double ZFlattening = 0.0033528106718309896;

    public GeoPoint(double latitude, double longitude) {
        // With no time given, the stored time is -1.
        this(latitude, longitude, -1);
    }

    public GeoPoint(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    /**
     * In the loop, "sigma" holds sin σ, asg holds σ, csg holds cos σ, asa holds sin α, Uc0 holds
     * cos²α, and coa0 holds cos 2σm.
     */
    private static DistanceResult vincentyDistance(double input_latitude1,
                                                   double input_longitude1, double input_latitude2,
                                                   double input_longitude2) {

        double a = ZEarthRadius; // radius at equator in km (WGS-84)
        double b = ZEarthRadiusPolar; // radius at poles in km (WGS-84)
        double f = ZFlattening; // flattening
        // Converts to reduced latitude, atan((1 - f)·tan φ), with degrees turned into radians
        // first.
        double latitude1 = Math.atan((1 - f)
                * Math.tan(input_latitude1 * Math.PI / 180));
        double latitude2 = Math.atan((1 - f)
                * Math.tan(input_latitude2 * Math.PI / 180));

        double u1 = Math.cos(latitude1);
        double u2 = Math.cos(latitude2);
        double u3 = Math.sin(latitude1);
        double sg1 = Math.sin(latitude2);
        double cu1cu2 = u1 * u2;
        double su1su2 = u3 * sg1;

        double temp_conv = Math.PI / 180;
        double longditudedifference = (input_longitude2 * temp_conv)
                - (input_longitude1 * temp_conv);

        double sigma = 0;
        double asa = 0;
        double coa0 = 0;
        double csg = 0;
        double asg = 0;

        double Uc0 = 0;
        double tempcalc1 = 0;

        double lambda = longditudedifference;

        // At most 20 passes; each recomputes λ from the current estimate and stops when the
        // relative change drops below 1e-12.
        for (int i = 0; i < 20; i++) {
            double cla = Math.cos(lambda);
            double sla = Math.sin(lambda);
            double tempcalc2 = u2 * sla;
            tempcalc1 = u1 * sg1 - u3 * u2 * cla;
            sigma = Math.sqrt(tempcalc2 * tempcalc2 + tempcalc1 * tempcalc1);
            csg = su1su2 + cu1cu2 * cla;
            asg = Math.atan2(sigma, csg);
            double tempcalc = cu1cu2 * sla;
            if (sigma == 0) {
                asa = 0;
            } else
                asa = tempcalc / sigma;
            Uc0 = 1 - (asa * asa);
            // Both points on the equator give cos²α = 0, so coa0 is set to 0 here instead of
            // dividing by zero.
            if (Uc0 == 0) {
                coa0 = 0;
            } else
                coa0 = csg - (2 * su1su2 / Uc0);
            // Calculate C
            double C = (f / 16) * Uc0 * (4 + f * (4 - 3 * Uc0));
            double Ll = lambda;
            lambda = longditudedifference + (1 - C) * f * asa * (asg + C
                    * sigma * (coa0 + C * csg * (-1 + 2 * (coa0 * coa0))));
            if (Math.abs((lambda - Ll) / lambda) < 1.0E-12)
                break;
        }

        // The series terms A and B correct for the ellipsoid. Example: 1° of longitude on the
        // equator gives cos²α = 0, so A = 1 and B = 0, and the distance is b·σ = a·ΔL, about
        // 111319 m.
        double uSquared = Uc0 * ((a * a) - (b * b)) / (b * b);
        double A = 1 + (uSquared / 16384) * (4096 + uSquared
                * (-768 + uSquared * (320 - 175 * uSquared)));
        double B = (uSquared / 1024) * (256 + uSquared
                * (-128 + uSquared * (74 - 47 * uSquared)));
        double dsg = B
                * sigma
                * (coa0 + (B / 4)
                * (csg * (-1 + 2 * coa0 * coa0) - (B / 6) * coa0
                * (-3 + 4 * (sigma * sigma))
                * (-3 + 4 * (coa0 * coa0))));
        double Vincenty = (b * A *
                (asg - dsg));
        // Convert from km to m
        DistanceResult results = new DistanceResult();
        // Kilometres times 1000 gives metres, narrowed to float.
        results.distance = (float) (Vincenty * 1000);
        return results;
    }

    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Returns metres. Identical points give 0, because every sine term is zero.
     */
    public float distanceTo(GeoPoint dest) {
        return GeoPoint.vincentyDistance(this.latitude, this.longitude,
                dest.getLatitude(), dest.getLongitude()).distance;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public long getTime() {
        return time;
    }

    private static class DistanceResult {
        private float distance = 0;
    }
}
