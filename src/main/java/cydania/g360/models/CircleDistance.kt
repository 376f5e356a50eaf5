/*
 * Turns one of five distance bands into a circle radius in meters, a distance range, a stroke
 * width and a PNG label image. Each value has a metric and an imperial variant, chosen by reading
 * the unit setting through UnitHelper on every call. The radius is the upper end of the band's
 * range, so the label image, the radius and the range always describe the same band.
 * getCircleWidth tests a measured distance against that range to pick a thicker stroke for the
 * band the distance falls in.
 */
package cydania.g360.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import cydania.g360.R
import cydania.g360.util.UnitHelper
import java.io.ByteArrayOutputStream

data class CircleDistance (val distanceType: CircleDistanceType) {
    /**
     * The drawable must be a BitmapDrawable, or the `as` cast throws ClassCastException; Android
     * ignores the quality argument for PNG, which is lossless.
     */
    fun getLabelDataImage(context: Context) : ByteArray {
        val bitmap = getCurrentImage(context) as BitmapDrawable
        val bmp = bitmap.bitmap
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        return byteArray
    }

    /**
     * Metric radii are given in meters directly, and imperial ones are converted from feet; for
     * example, DISTANCE_4 gives 1.0 m in metric and footToMeter(3.0) in imperial.
     */
    fun getCircleRadius(context: Context) : Double {
        return when (distanceType) {
            CircleDistanceType.DISTANCE_5 -> {
                if (context.isImperial()) UnitHelper.footToMeter(6.0) else 2.0
            }
            CircleDistanceType.DISTANCE_4 -> {
                if (context.isImperial()) UnitHelper.footToMeter(3.0) else 1.0
            }
            CircleDistanceType.DISTANCE_3 -> {
                if (context.isImperial()) UnitHelper.footToMeter(2.0) else 0.5
            }
            CircleDistanceType.DISTANCE_2 -> {
                if (context.isImperial()) UnitHelper.footToMeter(1.0) else 0.3
            }
            CircleDistanceType.DISTANCE_1 -> {
                // The six-inch radius goes through centimeters and is divided by 100 to reach
                // meters like the other branches.
                if (context.isImperial()) UnitHelper.inchToCm(6.0).div(100) else 0.1
            }
        }
    }

    /**
     * Every branch pairs the same range test with one of the five enum values, so the result
     * depends only on whether the distance lies in this band's range. For example, metric
     * DISTANCE_4 with a distance of 0.7 m returns 2, and with 1.5 m returns 1. Because the ranges
     * are closed, a boundary distance such as 1.0 m falls in both DISTANCE_4 and DISTANCE_5.
     */
    fun getCircleWidth(distance: Float, context: Context) : Int {
        if (getCircleRange(context).contains(distance.toDouble()) && distanceType == CircleDistanceType.DISTANCE_5 ||
            getCircleRange(context).contains(distance.toDouble()) && distanceType == CircleDistanceType.DISTANCE_4 ||
            getCircleRange(context).contains(distance.toDouble()) && distanceType == CircleDistanceType.DISTANCE_3 ||
            getCircleRange(context).contains(distance.toDouble()) && distanceType == CircleDistanceType.DISTANCE_2 ||
            getCircleRange(context).contains(distance.toDouble()) && distanceType == CircleDistanceType.DISTANCE_1) {
            return 2
        }
        return 1
    }

    /**
     * Each band runs from the next smaller band's radius up to its own radius, and DISTANCE_1
     * starts at 0.
     */
    private fun getCircleRange(context: Context) : ClosedFloatingPointRange<Double> {
        return when (distanceType) {
            CircleDistanceType.DISTANCE_5 -> {
                if (context.isImperial()) UnitHelper.footToMeter(3.0)..UnitHelper.footToMeter(6.0) else 1.0..2.0
            }
            CircleDistanceType.DISTANCE_4 -> {
                if (context.isImperial()) UnitHelper.footToMeter(2.0)..UnitHelper.footToMeter(3.0) else 0.5..1.0
            }
            CircleDistanceType.DISTANCE_3 -> {
                if (context.isImperial()) UnitHelper.footToMeter(1.0)..UnitHelper.footToMeter(2.0) else 0.3..0.5
            }
            CircleDistanceType.DISTANCE_2 -> {
                if (context.isImperial()) UnitHelper.inchToCm(6.0).div(100)..UnitHelper.footToMeter(1.0) else 0.1..0.3
            }
            CircleDistanceType.DISTANCE_1 -> {
                if (context.isImperial()) 0.0..UnitHelper.inchToCm(6.0).div(100) else 0.0..0.1
            }
        }
    }

    /**
     * Picks the label whose printed distance matches the radius that getCircleRadius gives for the
     * same band and unit.
     */
    private fun getCurrentImage(context: Context) : Drawable {
        return when (distanceType) {
            CircleDistanceType.DISTANCE_5 -> {
                getDrawable(context, if (context.isImperial()) R.drawable.ic_distance_6ft else R.drawable.ic_distance_2m)
            }
            CircleDistanceType.DISTANCE_4 -> {
                getDrawable(context, if (context.isImperial()) R.drawable.ic_distance_3ft else R.drawable.ic_distance_1m)
            }
            CircleDistanceType.DISTANCE_3 -> {
                getDrawable(context, if (context.isImperial()) R.drawable.ic_distance_2ft else R.drawable.ic_distance_50cm)
            }
            CircleDistanceType.DISTANCE_2 -> {
                getDrawable(context, if (context.isImperial()) R.drawable.ic_distance_1ft else R.drawable.ic_distance_30cm)
            }
            CircleDistanceType.DISTANCE_1 -> {
                getDrawable(context, if (context.isImperial()) R.drawable.ic_distance_6in else R.drawable.ic_distance_10cm)
            }
        }
    }

    private fun getDrawable(context: Context, id: Int) : Drawable {
        return context.resources.getDrawable(id)
    }

    /**
     * The unit is read fresh on each call, so a change of setting shows up on the next call
     * without creating a new CircleDistance.
     */
    private fun Context.isImperial() : Boolean {
        return UnitHelper.getCurrentSetUnit(this) == UnitHelper.Unit.Imperial
    }
}
