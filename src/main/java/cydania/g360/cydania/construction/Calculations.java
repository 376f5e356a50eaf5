/*
 * Static plane-geometry helpers for construction work on Coordinate X/Y values. ChainAndOffset
 * builds a local frame with setRotate, places the point in that frame, takes its height from
 * interpolate and maps it back with rotateFromHor. getDistancesinRotSystem splits a point's
 * distance into along and across parts using getAlpha, and getDistanceSign supplies the side.
 * getAngle first projects both points into the current project's EPSG system, while the other
 * helpers work on the raw values.
 */
package cydania.g360.cydania.construction;

import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;

import org.proj4.PJException;

public class Calculations {


    /* Berechnet Chainage und Offest relativ zu einer Polylinie. Da keine globale Hoehenreferenz
     zwingend ist, kann die z-Koordinate nicht aus z-Werten hergeleitet werden sondern kann von
     der Linie interpoliert werden.
     Entscheidend ist die gemessene horizontale distance! */
    public static Coordinate ChainAndOffset(Coordinate LineStartPt, Coordinate LineEndPt,
                                            double chainage, double offset, double design_z) {
        RotateRectangel rt;
        Coordinate ChainagePt, ProjPt;

        // For a zero-length segment there is no direction, so chainage is added to X and the
        // offset is subtracted from Y directly.
        if (coincidentxy(LineStartPt, LineEndPt)) // Polylinienstrecke besteht nur aus einem Punkt
        {
            ChainagePt = new Coordinate(LineStartPt);
            ChainagePt.X = ChainagePt.X + chainage;
            ChainagePt.Y = ChainagePt.Y - offset;
        } else {
            rt = setRotate(LineStartPt.X, LineStartPt.Y, LineEndPt.X, LineEndPt.Y);
            ProjPt = new Coordinate(0.0, 0.0, 0.0);
            ProjPt.X = chainage * 1.0;

            // Offset wird mit umgekehrter y-Richtung angesetzt
            ProjPt.Y = -offset * 1.0;
            // Height runs linearly from the start Z at chainage 0 to the end Z at the segment
            // length rt.hypot; chainages beyond the segment extrapolate past the end values.
            ProjPt.Z = interpolate(0, LineStartPt.Z, rt.hypot, LineEndPt.Z, ProjPt.X);

            // Example: start (0,0), end (0,10), chainage 5, offset 2 gives local (5,-2), which
            // rotates with sin 1 and cos 0 to (2,5), so a positive offset lies to the right of the
            // start-to-end direction.
            ChainagePt = rotateFromHor(ProjPt, rt);
        }
        return ChainagePt;
    }

    public static boolean coincidentxy(Coordinate pt1, Coordinate pt2) {
        // Prueft, ob zwei Punkte in x/y zusammenfallen
        return ((Math.abs(pt1.X - pt2.X) < 1.e-8) && (Math.abs(pt1.Y - pt2.Y) < 1.e-8));
    }

    public static RotateRectangel setRotate(double xorg, double yorg, double x, double y) {
        RotateRectangel rt = new RotateRectangel();

        rt.orgx = xorg;
        rt.orgy = yorg;

        double dx = x - xorg;
        double dy = y - yorg;
        rt.hypot = dx * dx + dy * dy;
        if (rt.hypot > 0) {
            rt.hypot = Math.sqrt(rt.hypot);
            rt.sinang = dy / rt.hypot;
            rt.cosang = dx / rt.hypot;
        } else {
            // A zero-length direction keeps a tiny hypot and an identity rotation, so callers
            // never divide by zero.
            rt.hypot = 1.e-8;
            rt.sinang = 0.0;
            rt.cosang = 1.0;
        }

        return rt;
    }

    public static double interpolate(double x0, double y0, double x1, double y1, double x) {
        double divisor = (x1 - x0);

        // Coincident x values return 0.0, not y0. Example: interpolate(0, 10, 20, 30, 5) = 10 +
        // 5*20/20 = 15.
        if (Math.abs(divisor) < 1.e-10)
            return 0.0;

        return y0 + (x - x0) * (y1 - y0) / divisor;
    }

    public static Coordinate rotateFromHor(Coordinate point, RotateRectangel rt) {
        // Rotates counterclockwise by the angle stored in rt, then shifts by the origin; the
        // passed point is changed in place and also returned.
        double dx = point.X * rt.cosang - point.Y * rt.sinang;
        double dy = point.Y * rt.cosang + point.X * rt.sinang;
        double xStart = dx + rt.orgx;
        double yStart = dy + rt.orgy;

        point.X = xStart;
        point.Y = yStart;

        return point;
    }

    public static float getDistanceInMeter(Coordinate pt1, Coordinate pt2) {
        return pt1.toLocation().distanceTo(pt2.toLocation());
    }

    public static Coordinate calculateSquarePoint(Coordinate p1, Coordinate p2, Coordinate p3) {
        // Berechnung Aufgrund von 3 Punkten
        Coordinate test;

        // p1 + p3 - p2 completes the parallelogram whose corner p2 lies opposite the result.
        // Example: p1 (0,1), p2 (0,0), p3 (1,0) gives (1,1).
        double x = p1.X + p3.X - p2.X;
        double y = p1.Y + p3.Y - p2.Y;

        test = new Coordinate(x, y);
        return test;
    }

    public static float getAngle(Coordinate pt1, Coordinate pt2) throws PJException {


        // Transformation takes Y before X. It needs a current project view, and a PJException goes
        // to the caller.
        Coordinate cfirst = Projection.Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), pt1.Y, pt1.X, pt1.Z);
        Coordinate csecond = Projection.Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), pt2.Y, pt2.X, pt2.Z);

        float angle = (float) Math.toDegrees(Math.atan2(csecond.Y - cfirst.Y, csecond.X - cfirst.X));


        // atan2 gives -180 to 180 degrees counterclockwise from the projected +X axis; this step
        // maps the result to 0 to 360, so -90 becomes 270.
        if (angle < 0) {
            angle += 360;
        }


        return angle;
    }

    public static double[] getDistancesinRotSystem(Coordinate RotationPoint, Coordinate RotationRefPt, Coordinate Calcpt) {
        double[] DecreaseRaising = {0, 0};
        double Alpha = getAlpha(RotationPoint, RotationRefPt, Calcpt);
        double TotalDist = Math.sqrt((Math.pow((Calcpt.Y - RotationPoint.Y), 2) + Math.pow((Calcpt.X - RotationPoint.X), 2)));

        // Alpha lies in 0 to pi, so the second value is never negative; the side comes from
        // getDistanceSign. Example: rotation point (0,0), reference (1,0), point (3,4) gives cos
        // 0.6 and distance 5, so the result is [3, 4].
        DecreaseRaising[0] = Math.cos(Alpha) * TotalDist;
        DecreaseRaising[1] = Math.sin(Alpha) * TotalDist;

        return DecreaseRaising;
    }

    // Vorzeichen gibt an, auf welcher Seite der Referenzlinie der Punkt liegt
    public static double getDistanceSign(Coordinate RotationPoint, Coordinate RotationRefPt, Coordinate Calcpt) {
        // This is the z part of the cross product: positive left of the line from RotationPoint to
        // RotationRefPt, negative right of it, zero on it. For reference (1,0) and point (3,-4) it
        // is -4, giving -1.
        return Math.signum((RotationRefPt.X - RotationPoint.X) * (Calcpt.Y - RotationPoint.Y) - (RotationRefPt.Y - RotationPoint.Y) * (Calcpt.X - RotationPoint.X));
    }


    public static double getAlpha(Coordinate RotationPoint, Coordinate RotationRefPt, Coordinate Calcpt) {
        try {


            // cos des Winkels ueber das Skalarprodukt, Ergebnis in Radiant
            double Cangle = ((RotationRefPt.X - RotationPoint.X) * (Calcpt.X - RotationPoint.X) + (RotationRefPt.Y - RotationPoint.Y) * (Calcpt.Y - RotationPoint.Y))
                    / (
                    Math.sqrt(Math.pow((RotationRefPt.X - RotationPoint.X), 2) + Math.pow((RotationRefPt.Y - RotationPoint.Y), 2))
                            * Math.sqrt(Math.pow((Calcpt.X - RotationPoint.X), 2) + Math.pow((Calcpt.Y - RotationPoint.Y), 2)));


            // A zero-length vector makes 0/0 = NaN, which is treated as angle 0. Rounding slightly
            // outside -1 to 1 is clamped so acos does not return NaN.
            if (Double.isNaN(Cangle) || Cangle > 1) Cangle = 1;
            if (Cangle < -1) Cangle = -1;
            double Alpha = Math.acos(Cangle);


            return Alpha;
        } catch (Exception e) {
            throw e;
        }
    }

    public static double angleBetween2Lines(Coordinate startPoint1, Coordinate endPoint1, Coordinate startPoint2, Coordinate endPoint2) {
        // Each direction is taken from end to start. The difference is not normalised, so results
        // lie between -360 and 360 degrees.
        double angle1 = Math.atan2(startPoint1.Y - endPoint1.Y, startPoint1.X - endPoint1.X);
        double angle2 = Math.atan2(startPoint2.Y - endPoint2.Y, startPoint2.X - endPoint2.X);

        return Math.toDegrees(angle1 - angle2);
    }

}
