/*
 * Converts ETRS89 latitude, longitude and ellipsoidal height to RD grid coordinates with NAP
 * height and back, through one lazily created shared instance. The forward path goes geographic to
 * geocentric on the ETRS89 ellipsoid, through a seven-parameter similarity transform onto the
 * Bessel ellipsoid, back to geographic, through a conformal projection on a sphere fitted at the
 * Amersfoort point, then a grid correction; rdnap2etrs reverses these steps. Heights and
 * corrections come from grid_interpolation, which reads the shared grid fields, and a nonzero
 * error field makes it return -1.
 */
package cydania.g360.cydania.helper;

import android.content.Context;

import cydania.g360.cydania.construction.Coordinate;

public class GridInterpolation {

    /**
     * Created by the first getInstance call and shared afterwards, so the grid fields and error
     * code are shared too.
     */
    private static GridInterpolation instance;
    private static double Pi = 3.141592653589793;

    /**
     * Any nonzero value makes grid_interpolation return -1 and etrs2nap return 0; the value 3
     * makes both public conversions report a zero height.
     */
    private int error;
    private byte[] x2cFileData;
    private byte[] y2cFileData;
    private byte[] headerFileData;
    /**
     * Copied into all 16 neighbour slots of grid_interpolation, so interpolation returns this
     * value.
     */
    private float value;

    /**
     * Grid extent in grid_interpolation's input units; cell width is (max_x - min_x) / (size_x -
     * 1), e.g. 0 to 300000 over 301 nodes gives 1000, and a size of 1 divides by zero.
     */
    private double max_y;
    private double max_x;
    private double min_y;
    private double min_x;
    private double min_value;
    private double max_value;
    private short size_x;
    private short size_y;

    private String gridFilePath;

    private boolean filesInit;
    private static double Precision = 0.0001;// round off error operating with meters
    /**
     * Precision in degrees over a 40,000 km circumference: 0.0001 / 4e7 * 360 = 9e-10, the
     * stopping threshold of both latitude iterations.
     */
    private static double DegPrecision = Precision/4.0e7*360.0;

    // Amersfoort/RD Parameters
    private static double PhiAmersfoortBessel = 52.15616055555555;
    private static double LambdaAmersfoortBessel = 5.3876388888888895;
    private static double HAmersfoortBessel = 0.0;
    private static double X_AMERSFOORT_RD = 155000.0;
    private static double Y_AMERSFOORT_RD = 463000.0;

    /**
     * No initializer, so it holds Java's default 0.0 unless assigned; rd2etrs adds it to the input
     * height.
     */
    private static double MEAN_GEOID_HEIGHT_BESSEL;
    /**
     * Scale on the sphere radius rNul in both projection directions, about 92 parts per million
     * below 1.
     */
    private static double SCALE_RD = 0.9999079;

    // Ellipsoid Parameter
    private static double InvFEtrs= 298.257222101;
    private static double AEtrs   = 6378137.0;
    private static double ABessel = 6377397.155;
    private static double InvFBessel= 299.1528128;


    //Parameter for Helmert Transformation from ETRS89->Bessel (Radian)
    private static double TX_ETRS_BESSEL = -593.0248;
    private static double TY_ETRS_BESSEL = -25.9984;
    private static double TZ_ETRS_BESSEL = -478.7459;
    private static double  ALPHA_ETRS_BESSEL = -1.9342e-6;
    private static double  BETA_ETRS_BESSEL  = +1.6677e-6;
    private static double  GAMMA_ETRS_BESSEL = -9.1019e-6;
    private static double  DELTA_ETRS_BESSEL = -4.0725e-6;

    //Parameters for Helmert Transformation from Bessel->ETRS89 (Radian)
    private static double  TX_BESSEL_ETRS = -TX_ETRS_BESSEL;
    private static double  TY_BESSEL_ETRS = -TY_ETRS_BESSEL;
    private static double  TZ_BESSEL_ETRS = -TZ_ETRS_BESSEL;
    private static double  ALPHA_BESSEL_ETRS = -ALPHA_ETRS_BESSEL;
    private static double  BETA_BESSEL_ETRS  = -BETA_ETRS_BESSEL;
    private static double  GAMMA_BESSEL_ETRS = -GAMMA_ETRS_BESSEL;
    private static double  DELTA_BESSEL_ETRS = -DELTA_ETRS_BESSEL;



    // Create and return the instance of the class
    public static GridInterpolation getInstance() {
        if (instance == null) {
            instance = new GridInterpolation();
        }
        return instance;
    }

    public boolean isFilesInit() {
        return filesInit;
    }

    /**
     * Stores the path and sets filesInit; repeated calls replace the path and keep the flag true.
     */
    public void initGridInterpolation(String filePath, Context context) {
        gridFilePath = filePath;

        if (!this.filesInit) {
            this.filesInit = true;
        }
    }

    private double deg_sin(double angleDeg) {
        return Math.sin(angleDeg / 180.0 * Pi);
    }

    private double deg_cos(double angleDeg) {
        return Math.cos(angleDeg / 180.0 * Pi);
    }

    private double deg_tan(double angleDeg) {
        return Math.tan(angleDeg / 180.0 * Pi);
    }

    private double deg_asin(double v) {
        return Math.asin(v) * 180.0 / Pi;
    }

    private double deg_atan(double v) {
        return Math.atan(v) * 180.0 / Pi;
    }

    /**
     * Valid for v in (-1, 1); v = 1 gives positive infinity and v = -1 negative infinity.
     */
    private double atanh(double v) {
        return Math.log((1 + v) / (1 - v)) * 0.5;
    }

    /**
     * nue is the prime-vertical radius of curvature; e.g. phi 0, lambda 0, h 0 gives (A, 0, 0).
     */
    private Coordinate geographic2cartesian(double phi, double lambda, double h, double A, double InvF) {
        double e2;
        double nue;
        //  geographic2cartesian transforms geographic to geocentric coordinates
        //  based on the reference ellipsoid (A,InvF) with the
        //	phi:latitude, lambda: longitude, h: height.
        e2 = 1.0 / InvF*(2.0 - 1.0 / InvF);
        nue = A / Math.sqrt(1.0 - Math.pow(deg_sin(phi), 2.0)*e2);
        Coordinate coordinate = new Coordinate((nue + h)*deg_cos(phi)*deg_cos(lambda),
                (nue + h)*deg_cos(phi)*deg_sin(lambda),
                (nue*(1.0 - e2) + h)*deg_sin(phi));
        return coordinate;
    }

    /**
     * The grid is sampled with longitude as x and latitude as y; e.g. h 45.0 and grid 43.0 give
     * 2.0088, and a nonzero error gives 0 rather than using the -1.
     */
    private double etrs2nap(double phi, double lambda, double h) {
        double NAPHeight;
        double NAPz;

        NAPz = grid_interpolation(lambda, phi);
        if (this.error != 0) {
            NAPHeight = 0;
        } else {
            NAPHeight = h - NAPz + 0.0088;
        }
        return NAPHeight;
    }

    /**
     * Runs etrs2rd backwards, rotating about the untranslated Amersfoort origin x0; the Z of the
     * result is an ellipsoidal height that rdnap2etrs overwrites.
     */
    private Coordinate rd2etrs(double x, double y, double h) {
        Coordinate x0 = geographic2cartesian(PhiAmersfoortBessel, LambdaAmersfoortBessel, HAmersfoortBessel, ABessel, InvFBessel);
        double h0 = h + MEAN_GEOID_HEIGHT_BESSEL;
        Coordinate x1 = inv_rd_correction(x, y);
        Coordinate x2 = inv_rd_projection(x1.X, x1.Y);
        Coordinate x3 = geographic2cartesian(x2.X, x2.Y, h0, ABessel, InvFBessel);
        Coordinate x4 = sim_trans(x3.X, x3.Y, x3.Z, TX_BESSEL_ETRS, TY_BESSEL_ETRS, TZ_BESSEL_ETRS,
                ALPHA_BESSEL_ETRS, BETA_BESSEL_ETRS, GAMMA_BESSEL_ETRS, DELTA_BESSEL_ETRS,
                x0.X, x0.Y, x0.Z);
        return cartesian2geographic(x4.X, x4.Y, x4.Z, AEtrs, InvFEtrs);
    }

    private Coordinate inv_rd_correction(double x, double y) {
        double px, py;

        px = grid_interpolation(x, y);
        py = grid_interpolation(x, y);

        return new Coordinate(x + px, y + py);
    }

    /**
     * Because etrs2nap already returns 0 for any nonzero error, Z is 0 whenever error is nonzero,
     * not only for 3.
     */
    public Coordinate etrs2rdnap(double phi, double lambda, double h) {
        Coordinate rd = etrs2rd(phi, lambda, h);
        double napHeight = etrs2nap(phi, lambda, h);
        if (this.error == 3) {
            rd.Z = 0.0;
        } else {
            rd.Z = napHeight;
        }
        return rd;
    }

    /**
     * Z from rd2etrs is recomputed by nap2etrs at the converted latitude and longitude; nap2etrs
     * ignores error, so this check does the zeroing for 3.
     */
    public Coordinate rdnap2etrs(double x, double y, double napHeight) {
        Coordinate etrs = rd2etrs(x, y, napHeight);
        etrs.Z = nap2etrs(etrs.X, etrs.Y, napHeight);
        if (this.error == 3) {
            etrs.Z = 0.0;
        }
        return etrs;
    }

    /**
     * Returns the corrected RD x and y; etrs2rdnap then sets Z from etrs2nap.
     */
    private Coordinate etrs2rd(double phi, double lambda, double h) {
        Coordinate x0 = geographic2cartesian(PhiAmersfoortBessel, LambdaAmersfoortBessel, HAmersfoortBessel, ABessel, InvFBessel);
        // rotation origin shifted into the ETRS89 frame
        Coordinate x1 = new Coordinate(x0.X + TX_BESSEL_ETRS, x0.Y + TY_BESSEL_ETRS, TZ_BESSEL_ETRS + x0.Z);
        Coordinate x2 = geographic2cartesian(phi, lambda, h, AEtrs, InvFEtrs);
        Coordinate x3 = sim_trans(x2.X, x2.Y, x2.Z, TX_ETRS_BESSEL, TY_ETRS_BESSEL, TZ_ETRS_BESSEL,
                ALPHA_ETRS_BESSEL, BETA_ETRS_BESSEL, GAMMA_ETRS_BESSEL, DELTA_ETRS_BESSEL,
                x1.X, x1.Y, x1.Z);
        Coordinate x4 = cartesian2geographic(x3.X, x3.Y, x3.Z, ABessel, InvFBessel);
        Coordinate x5 = rd_projection(x4.X, x4.Y);
        return rd_correction(x5.X, x5.Y);
    }

    /**
     * Reverses etrs2nap: NAP height 2.0088 with grid 43.0 gives 45.0, and etrs2nap turns 45.0 back
     * into 2.0088 if the grid value is the same.
     */
    private double nap2etrs(double phi, double lambda, double height) {
        double ETRSHeight;
        double NAPz;

        NAPz = grid_interpolation(lambda, phi);
        ETRSHeight = height + NAPz - 0.0088;
        return ETRSHeight;
    }

    /**
     * Iterates latitude from 0 until steps shrink to DegPrecision; phi1 starts at 90 to force one
     * pass, and help is the distance from the polar axis.
     */
    private Coordinate cartesian2geographic(double x, double y, double z, double A, double InvF) {
        double e2;
        double nue;
        double h;
        double phi;
        double lambda;
        double phi1, phin, help;
        //	cartesian2geographic transforms geocentric to geographic coordinates
        //	based on the reference ellipsoid (A, InvF) with the
        //	phi: latitude, lambda: longitude, h:   height


        e2 = 1.0 / InvF*(2.0 - 1.0 / InvF);
        phi = 0.0;
        phi1 = 90.0;
        nue = 0.0;
        help = Math.sqrt(x*x + y*y);

        while (phi1 > DegPrecision) {
            nue = A / Math.sqrt(1.0 - Math.pow(deg_sin(phi), 2.0)*e2);
            phin = deg_atan(z / help + nue*e2*deg_sin(phi) / help);
            phi1 = Math.abs(phin - phi);
            phi = phin;
        }

        lambda = deg_atan((y / x));// results from mathematical deg_atan are within [-90,+90]
        h = help*deg_cos(phi) + deg_sin(phi)*z - nue*(1 - e2*Math.pow(deg_sin(phi), 2.0));

        return new Coordinate(phi, lambda, h);
    }

    /**
     * Subtracts the rotation origin (x00, y00, z00), rotates by the matrix from alpha, beta and
     * gamma, scales by 1 + delta, then adds the translation and origin back; with all angles and
     * delta 0 the result is the input plus (tx, ty, tz).
     */
    private Coordinate sim_trans(double x, double y, double z, double tx, double ty, double tz,
                                 double alpha, double beta, double gamma, double delta,
                                 double x00, double y00, double z00) {
        double xh, yh, zh, r11, r21, r31, r12, r22, r32, r13, r23, r33;

        r11 = Math.cos(gamma)*Math.cos(beta);
        r21 = -Math.sin(gamma)*Math.cos(beta);
        r31 = Math.sin(beta);
        r12 = Math.cos(gamma)*Math.sin(beta)*Math.sin(alpha) + Math.sin(gamma)*Math.cos(alpha);
        r22 = -Math.sin(gamma)*Math.sin(beta)*Math.sin(alpha) + Math.cos(gamma)*Math.cos(alpha);
        r32 = -Math.cos(beta)*Math.sin(alpha);
        r13 = -Math.cos(gamma)*Math.sin(beta)*Math.cos(alpha) + Math.sin(gamma)*Math.sin(alpha);
        r23 = Math.sin(gamma)*Math.sin(beta)*Math.cos(alpha) + Math.cos(gamma)*Math.sin(alpha);
        r33 = Math.cos(beta)*Math.cos(alpha);

        xh = x - x00;
        yh = y - y00;
        zh = z - z00;
        x = r11*xh + r12*yh + r13*zh;
        y = r21*xh + r22*yh + r23*zh;
        z = r31*xh + r32*yh + r33*zh;

        Coordinate solution = new Coordinate(x*(1 + delta) + tx + x00,
                y*(1 + delta) + ty + y00,
                z*(1 + delta) + tz + z00);
        return solution;
    }

    private Coordinate rd_correction(double x, double y) {
        double px, py;

        px = grid_interpolation(x, y);
        py = grid_interpolation(x, y);

        return new Coordinate(x - px, y - py);
    }

    /**
     * Weights a 4x4 block of neighbour values by cubic weights from the point's fractional cell
     * position and sums them; returns -1 while error is nonzero.
     */
    public double grid_interpolation(double xMeter, double yMeter) {
        int i;
        double delta_x, delta_y;

        float array[] = new float[16];
        double f_array[] = new double[16];
        double wy[] = new double[4];
        double wx[] = new double[4];
        double dx, dy;


        if (this.error != 0) {
            return -1;
        }

        delta_x = (max_x - min_x) / (size_x - 1);
        delta_y = (max_y - min_y) / (size_y - 1);

        // fractional position of the point within its grid cell
        dx = (xMeter - min_x) / delta_x - Math.floor((xMeter - min_x) / delta_x);
        dy = (yMeter - min_y) / delta_y - Math.floor((yMeter - min_y) / delta_y);

        for (i = 0; i < 16; ++i) {
            array[i] = this.value;
            if (this.error != 0) {
                return -1;
            }
        }

        // bicubic weights; dy is measured from the opposite grid row
        dy = 1 - dy;

        // Weights for nodes at offsets -1, 0, +1, +2: dx 0 gives 0, 1, 0, 0 and dx 0.5 gives
        // -0.0625, 0.5625, 0.5625, -0.0625; they always sum to 1.
        wx[0] = -.5*dx + dx*dx - .5*dx*dx*dx;
        wx[1] = 1 - 2.5*dx*dx + 1.5*dx*dx*dx;
        wx[2] = .5*dx + 2.0*dx*dx - 1.5*dx*dx*dx;
        wx[3] = -.5*dx*dx + .5*dx*dx*dx;

        wy[0] = -.5*dy + dy*dy - .5*dy*dy*dy;
        wy[1] = 1 - 2.5*dy*dy + 1.5*dy*dy*dy;
        wy[2] = .5*dy + 2.0*dy*dy - 1.5*dy*dy*dy;
        wy[3] = -.5*dy*dy + .5*dy*dy*dy;

        // Slot 4*(3 - j) + i holds wy[j]*wx[i], so rows run in reverse y order.
        f_array[12] = wy[0] * wx[0];
        f_array[8] = wy[1] * wx[0];
        f_array[4] = wy[2] * wx[0];
        f_array[0] = wy[3] * wx[0];
        f_array[13] = wy[0] * wx[1];
        f_array[9] = wy[1] * wx[1];
        f_array[5] = wy[2] * wx[1];
        f_array[1] = wy[3] * wx[1];
        f_array[14] = wy[0] * wx[2];
        f_array[10] = wy[1] * wx[2];
        f_array[6] = wy[2] * wx[2];
        f_array[2] = wy[3] * wx[2];
        f_array[15] = wy[0] * wx[3];
        f_array[11] = wy[1] * wx[3];
        f_array[7] = wy[2] * wx[3];
        f_array[3] = wy[3] * wx[3];

        /* Sum the weighted contributions of the 16 grid values. */
        dy = 0;
        for (short n = 0x00; n < 16; n++) {
            dy += f_array[n] * array[n];
        }

        return dy;
    }

    /**
     * Recomputes rd_projection's sphere constants, turns the offset from the false origin into
     * angular distance c and a direction, then iterates to ellipsoidal latitude; the point 155000,
     * 463000 gives c 0, chi equal to phi0start and LambdaAmersfoortBessel.
     */
    private Coordinate inv_rd_projection(double x, double y) {
        //  inv_rd_projection transforms rd to geographic coordinates
        //  on the Bessel ellipsoid (inverse of rd_projection).

        double c;
        double chi;
        double help;
        double phi, lambda, phi1, phiPrev, psi;
        double dirX, dirY;

        double e2 = 1.0 / InvFBessel*(2.0 - 1.0 / InvFBessel);
        double e = Math.sqrt(e2);//First eccentricity
        double phi0start = deg_atan(deg_tan(PhiAmersfoortBessel) / Math.sqrt((e2 / (1.0 - e2))*Math.pow(deg_cos(PhiAmersfoortBessel), 2.0) + 1.0));
        // Geometric mean of the meridian radius A(1 - e2)/W³ and the normal radius A/W at the
        // Amersfoort latitude, with W = sqrt(1 - e2·sin²phi).
        double rNul = Math.sqrt(ABessel*(1.0 - e2) / Math.pow(Math.sqrt(1.0 - e2*Math.pow(deg_sin(PhiAmersfoortBessel), 2.0)), 3.0)*
                (ABessel / Math.sqrt(1.0 - e2*Math.pow(deg_sin(PhiAmersfoortBessel), 2.0))));
        double n0 = Math.sqrt(1.0 + (e2 / (1.0 - e2))*Math.pow(deg_cos(PhiAmersfoortBessel), 4.0));
        double psiStart = atanh(deg_sin(PhiAmersfoortBessel)) - e*(atanh(e*deg_sin(PhiAmersfoortBessel)));
        double nue = Math.log(deg_tan(45.0 + phi0start / 2.0)) - n0*psiStart;

        //  distance and direction from the Amersfoort point
        help = Math.sqrt(Math.pow(x - X_AMERSFOORT_RD, 2.0) + Math.pow(y - Y_AMERSFOORT_RD, 2.0));
        dirX = help < Precision ? 0.0 : (x - X_AMERSFOORT_RD) / help;
        dirY = help < Precision ? 1.0 : (y - Y_AMERSFOORT_RD) / help;

        //  Translate x',y' into u,v
        c = (deg_atan(help / (2.0*SCALE_RD*rNul)))*2.0;
        chi = deg_asin(dirY*deg_cos(phi0start)*deg_sin(c) + deg_sin(phi0start)*deg_cos(c));
        lambda = deg_asin(dirX*deg_sin(c) / deg_cos(chi)) / n0 + LambdaAmersfoortBessel;

        // Translate u, v -> phi, lambda
        psi = (atanh(deg_sin(chi)) - nue) / n0;
        phi1 = 90.0;
        phi = 0.0;

        while (phi1 > DegPrecision) {
            phiPrev = phi;
            // Fixed-point step from isometric latitude psi, converging to the Bessel latitude.
            phi = 2.0*deg_atan(Math.exp(e*atanh(deg_sin(phiPrev)*e) + psi)) - 90.0;
            phi1 = Math.abs(phi - phiPrev);
        }
        return new Coordinate(phi, lambda);
    }

    private Coordinate rd_projection(double phi, double lambda) {
        //	rd_projection transforms geographic to rd coordinates
        //	based on the Bessel ellipsoid with the
        //	phi:latitude, lambda: longitude.
        //	Input:    phi, lambda
        //  Output:   x: x-coordinate, y: y-coordinate
        /*
         *Description:
         *Conformal projection on the conformal sphere of Gauss.
         *Gauss's conformal sphere approximates the reference ellipsoid in the
         *Amersfoort-point.
         *
         */

        // Help quantities for iteration
        double psi, q, n0, nue, psiStart, b, rootQ;
        double deltaLambda, nueN, z0, rNul, m;
        double deltaPsi;


        double e2 = 1.0 / InvFBessel*(2.0 - 1.0 / InvFBessel);
        double e = Math.sqrt(e2);//First eccentricity
        double phi0start = deg_atan(deg_tan(PhiAmersfoortBessel) / Math.sqrt((e2 / (1.0 - e2))*Math.pow(deg_cos(PhiAmersfoortBessel), 2.0) + 1.0));
        double lambda0start = LambdaAmersfoortBessel;
        rNul = Math.sqrt(ABessel*(1.0 - e2) / Math.pow(Math.sqrt(1.0 - e2*Math.pow(deg_sin(PhiAmersfoortBessel), 2.0)), 3.0)*
                (ABessel / Math.sqrt(1.0 - e2*Math.pow(deg_sin(PhiAmersfoortBessel), 2.0))));
        n0 = Math.sqrt(1.0 + (e2 / (1.0 - e2))*Math.pow(deg_cos(PhiAmersfoortBessel), 4.0));
        psiStart = atanh(deg_sin(PhiAmersfoortBessel)) - e*(atanh(e*deg_sin(PhiAmersfoortBessel)));
        nue = Math.log(deg_tan(45.0 + phi0start / 2.0)) - n0*psiStart;

        // Isometric latitude on the ellipsoid, scaled by n0 and shifted by nue onto the sphere.
        psi = atanh(deg_sin(phi)) - e*atanh(e*deg_sin(phi));
        psi *= n0;
        psi += nue;

        deltaLambda = n0*(lambda - lambda0start);
        psi = deg_atan(Math.exp(psi))*2.0 - 90.0;
        // q = sin²(c/2) for angular distance c from the origin, so 1 - 2q is cos c.
        q = Math.pow(deg_sin(0.5*(psi - phi0start)), 2.0) + Math.pow(deg_sin(0.5*deltaLambda), 2.0)*deg_cos(psi)*deg_cos(phi0start);
        // careful: q = |m'|^2
        rootQ = Math.sqrt(q);
        b = Math.sqrt(1.0 - q);
        // nueN and deltaPsi are the sine and cosine of the azimuth from the origin, since
        // 2·rootQ·b is sin c; m is the projected distance along it.
        nueN = deg_cos(psi)*deg_sin(deltaLambda) / (2.0*rootQ*b);
        deltaPsi = deg_sin(psi) - deg_sin(phi0start)*(1.0 - 2.0*q);
        deltaPsi /= (2.0*rootQ*b*deg_cos(phi0start));
        z0 = rootQ / b;
        m = SCALE_RD*rNul*2.0*z0;

        double x0 = nueN*m + X_AMERSFOORT_RD;
        double y0 = deltaPsi*m + Y_AMERSFOORT_RD;

        return new Coordinate(x0, y0);
    }

    /**
     * E.g. 52, 9, 36 gives 52 + 0.15 + 0.01 = 52.16; minutes and seconds are always added, so -5,
     * 30, 0 gives -4.5.
     */
    private double deg_min_sec2decimal(double deg, double min, double sec) {
        return (deg + min/60 + sec/3600);
    }

    public int getError() {
        return this.error;
    }

}
