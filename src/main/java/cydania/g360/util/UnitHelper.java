/*
 * Maps the two-value Unit setting to unit labels, converts lengths, areas and speeds between the
 * two systems, and formats values with their label. The label and ensure methods test only whether
 * a value is Imperial or Metric. The current setting comes from integer preferences read through
 * PreferenceHelper. Its number is used as the Unit ordinal, so 0 is Metric and 1 is Imperial.
 */
package cydania.g360.util;

import android.content.Context;

public final class UnitHelper {

    /**
     * This and the other label methods test only for Imperial, so a null units value gets the
     * metric label.
     */
    public static String speedUnitSmall(Unit units) {
        String result;
        if (units == Unit.Imperial) {
            result = "fps";
        } else {
            result = "m/s";
        }
        return result;
    }

    public static String speedUnit(Unit units) {
        String result;
        if (units == Unit.Imperial) {
            result = "mph";
        } else {
            result = "km/h";
        }
        return result;
    }

    public static String squareLengthUnit(Unit units) {
        if (units == Unit.Imperial) {
            return "ft²";
        } else {
            return "m²";
        }

    }

    public static String squareLengthUnitLarge(Unit units) {
        if (units == Unit.Imperial) {
            return "mi²";
        } else {
            return "km²";
        }
    }

    public static String lengthUnit(Unit units) {
        if (units == Unit.Imperial) {
            return "ft";
        } else {
            return "m";
        }

    }

    public static String lengthUnitShort(Unit units) {
        if (units == Unit.Imperial) {
            return "inch";
        } else {
            return "cm";
        }

    }

    public static String lengthUnitLarge(Unit units) {

        if (units == Unit.Imperial) {
            return "mi";
        } else {
            return "km";
        }

    }

    /**
     * The input is in meters, and Imperial converts it to feet before formatting. Example: 10,
     * Imperial, precision 1 gives "32.8ft", with no space before the label. The decimal separator
     * follows the default locale, and a negative precision makes the format pattern invalid.
     */
    public static String getGeoObjectLengthValue(double value, Unit units, int precision) {
        String unitDesc = "m";
        if (units == Unit.Imperial) {
            value = UnitHelper.meterToFoot(value);
            unitDesc = "ft";
        }
        return String.format("%." + precision + "f%s", value, unitDesc);
    }
    /**
     * The input is in square meters, and the label comes from squareLengthUnit so it matches the
     * conversion. Example: 100, Imperial, precision 0 gives "1076ft²".
     */
    public static String getGeoObjectSquareLengthValue(double value, Unit units, int precision) {
        if (units == Unit.Imperial) {
            value = UnitHelper.squareMetersToSquareFoot(value);
        }
        return String.format("%." + precision + "f%s", value, UnitHelper.squareLengthUnit(units));
    }

    /**
     * Nothing is converted here, so value must already be in the unit that unitDesc names.
     */
    public static String getGeoObjectMeterValue(double value, String unitDesc, int precision) {
        return String.format("%." + precision + "f%s", value, unitDesc);
    }

    public static double ensureUnitsLarge(double value, Unit units) {
        return ensureUnitsLarge(value, units, Unit.Metric);
    }

    /**
     * Only the two mixed pairs change the value. Equal units, or a null on either side, return it
     * unchanged. The conversion uses the 0.621371 km/mile factor.
     */
    private static double ensureUnitsLarge(double value, Unit units, Unit targetUnits) {
        double result = value;
        if (targetUnits == Unit.Metric && units == Unit.Imperial) {
            result = UnitHelper.kmToMiles(value);
        } else if (targetUnits == Unit.Imperial && units == Unit.Metric) {
            result = UnitHelper.milesToKm(value);
        }
        return result;
    }

    public static double ensureUnits(double value, Unit units) {
        return ensureUnits(value, units, Unit.Metric);
    }

    /**
     * Same pattern with the 0.3048 foot/meter factor. For example, units Metric with target
     * Imperial passes 10 through footToMeter and returns 3.048.
     */
    public static double ensureUnits(double value, Unit units, Unit targetUnits) {
        double result = value;
        if (targetUnits == Unit.Metric && units == Unit.Imperial) {
            result = UnitHelper.meterToFoot(value);
        } else if (targetUnits == Unit.Imperial && units == Unit.Metric) {
            result = UnitHelper.footToMeter(value);
        }
        return result;
    }

    public static double ensureSpeedUnits(double value, Unit units) {
        return ensureSpeedUnits(value, units, Unit.Metric);
    }

    public static double ensureSpeedUnits(double value, Unit units, Unit targetUnits) {
        double result = value;
        if (targetUnits == Unit.Metric && units == Unit.Imperial) {
            result = UnitHelper.kmToMiles(value);
        } else if (targetUnits == Unit.Imperial && units == Unit.Metric) {
            result = UnitHelper.milesToKm(value);
        }
        return result;
    }

    public static double ensureUnitsSmall(double value, Unit units) {
        return ensureUnitsSmall(value, units, Unit.Metric);
    }

    /**
     * The branch order differs from the other ensure methods, but again only the mixed pairs
     * convert, here with the 2.54 cm/inch factor.
     */
    public static double ensureUnitsSmall(double value, Unit units, Unit targetUnits) {
        double result = value;
        if (targetUnits == Unit.Imperial && units == Unit.Metric) {
            result = UnitHelper.inchToCm(value);
        } else if (targetUnits == Unit.Metric && units == Unit.Imperial) {
            result = UnitHelper.cmToInch(value);
        }
        return result;
    }


    /**
     * Divides by 0.3048, the number of meters in one foot, so 1 m gives about 3.2808 ft.
     * footToMeter multiplies by the same factor, so the two undo each other.
     */
    public static double meterToFoot(double value) {
        return value / 0.3048;
    }

    public static double cmToInch(double value) {
        return value / 2.54;
    }

    public static double footToMeter(double value) {
        return value * 0.3048;
    }

    public static double inchToCm(double value) {
        return value * 2.54;
    }

    /**
     * 0.621371 is miles per kilometer, so 10 km gives 6.21371 mi. milesToKm divides by the same
     * factor, so the two undo each other.
     */
    public static double kmToMiles(double value) {
        return value * 0.621371;
    }

    public static double milesToKm(double value) {
        return value / 0.621371;
    }

    /**
     * Converts the side of the equivalent square and squares it, which equals dividing by 0.3048
     * squared. For example, 100 m² gives a 10 m side, about 32.808 ft, so about 1076.39 ft². A
     * negative area gives NaN from Math.sqrt.
     */
    public static double squareMetersToSquareFoot(double value) {
        double result;
        result = meterToFoot(Math.sqrt(value));
        return result * result;
    }

    public static double squareKmToSquareMiles(double value) {
        double result;
        result = kmToMiles(Math.sqrt(value));
        return result * result;
    }


    /**
     * The stored number indexes Unit.values(), so any number other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Unit getCurrentSetUnit(Context context) {
        int unitID = getUnitId(context);
        Unit unit = Unit.values()[unitID];
        return unit;
    }

    // A local unit setting (anything other than 2) overrides the global one
    private static int getUnitId(Context context) {
        // This is the global setting, and it defaults to 0 (Metric) when unset.
        int unit = PreferenceHelper.getInt(context, "UNITS", 0);
        // The default 2 is only a marker for "not stored". When a real value is present it is read
        // again below, where that read's default never applies.
        int unitLocal = PreferenceHelper.getInt(context, "UNITS_LOCAL", 2);
        if (unitLocal != 2) {
            unit = PreferenceHelper.getInt(context, "UNITS_LOCAL", 0);
        }
        return unit;
    }

    /**
     * Toggles for a units switch: Imperial (1) gives 0, and any other number, including Metric
     * (0), gives 1.
     */
    public static int getNextUnitId(Context context) {
        int unitId = getUnitId(context);
        return unitId == 1 ? 0 : 1;
    }

    public enum Unit {
        Metric, Imperial
    }
}
