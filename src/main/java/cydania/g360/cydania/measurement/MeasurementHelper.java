package cydania.g360.cydania.measurement;

import cydania.g360.cydania.measurement.S4600ST_BlueLine.IndoorInstallationType;
import cydania.g360.cydania.measurement.S4600ST_BlueLine.TYPE;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Pressure thresholds and range checks for the measurement types. Limits are fixed offsets from
 * the start value, except that STRENGTH uses 10 percent of it.
 */
public final class MeasurementHelper {

    /**
     * Added to the start value to get the MaxReached limit for every type, e.g. start 200 gives
     * 201.4.
     */
    public static final double MAX_INCREASE_GENERAL = 1.4d;

    public static final double CUT_OFF_VALUE = 10.0d;

    /**
     * Subtracted from the start value to get the MinReached limit. With start 200, DENSITY hits it
     * at 199 and DENSITY_EXISTING at 195.
     */
    public static final double MAX_DECREASE_DENSITY_EXISTING = 5.0d;
    public static final double MAX_DECREASE_DENSITY = 1.0d;
    /**
     * The two indoor runs allow different drops: with start 25, MinReached comes at 22 on run 1
     * and at 24 on run 2.
     */
    public static final double MAX_DECREASE_INDOOR_INSTALLATION_RUN_1 = 3.0d;
    public static final double MAX_DECREASE_INDOOR_INSTALLATION_RUN_2 = 1.0d;
    /**
     * Absolute ceiling for GAS, compared with the current value itself rather than with an offset
     * from the start.
     */
    public static final double MAX_VALUE_GAS = 30d;

    /**
     * Start value bounds, inclusive at both ends, as checked by checkStartValue.
     */
    public static final int GAS_START_MIN = 22;
    public static final int GAS_START_MAX = 25;
    public static final int DENSITY_EXISTING_START_MIN = 190;
    public static final int DENSITY_EXISTING_START_MAX = 220;
    public static final int DENSITY_START_MIN = 190;
    public static final int DENSITY_START_MAX = 220;
    // STRENGTH
    public static final int STRENGTH_START_MIN = 950;
    public static final int STRENGTH_START_MAX = 1050;
    // Air
    public static final int AIR_START_MIN = 28;
    public static final int AIR_START_MAX = 32;
    // Redo
    public static final double REDO_MIN = 3;
    public static final double REDO_MAX = 10;

    /**
     * Returns the Minimal Starting Value for the given {@link TYPE}.
     */
    public static int getMinStartValForType(TYPE type, S4600ST_BlueLine.IndoorInstallationType subtype) {
        // INDOOR_INSTALLATION with any subtype other than AIR or GAS falls through to default, so
        // 0 means no bound.
        switch (type) {
            case DENSITY:
                return DENSITY_START_MIN;
            case DENSITY_EXISTING:
                return DENSITY_EXISTING_START_MIN;
            case STRENGTH:
                return STRENGTH_START_MIN;
            case INDOOR_INSTALLATION:
                if (subtype == S4600ST_BlueLine.IndoorInstallationType.AIR) return AIR_START_MIN;
                if (subtype == S4600ST_BlueLine.IndoorInstallationType.GAS) return GAS_START_MIN;
            default:
                return 0;
        }
    }

    /**
     * Returns the Maximum Starting Value for the given {@link TYPE}.
     */
    public static int getMaxStartValForType(TYPE type, S4600ST_BlueLine.IndoorInstallationType subtype) {
        // Same fall-through as getMinStartValForType: indoor subtypes other than AIR and GAS yield
        // 0.
        switch (type) {
            case DENSITY:
                return DENSITY_START_MAX;
            case DENSITY_EXISTING:
                return DENSITY_EXISTING_START_MAX;
            case STRENGTH:
                return STRENGTH_START_MAX;
            case INDOOR_INSTALLATION:
                if (subtype == S4600ST_BlueLine.IndoorInstallationType.AIR) return AIR_START_MAX;
                if (subtype == S4600ST_BlueLine.IndoorInstallationType.GAS) return GAS_START_MAX;
            default:
                return 0;
        }
    }

    /**
     * Checks if the entered Starting Value is valid for the selected Indoor Installation type.
     *
     * @return Returns true if the given value is in range according to the {@link IndoorInstallationType} parameter.<br>
     * Returns false for {@link IndoorInstallationType#NONE}.
     */
    public static boolean checkIndoorInstallationStartingValue(IndoorInstallationType subtype, double startValue) {
        // The subtype is switched on directly, so it must not be null.
        switch (subtype) {
            case GAS:
                return startValue >= GAS_START_MIN && startValue <= GAS_START_MAX;
            case AIR:
                return startValue >= AIR_START_MIN && startValue <= AIR_START_MAX;
            default:
                return false;
        }
    }

    /**
     * Calculates the maximum differential based on the MeasurementResult Object and the current
     * MeasurementState.
     *
     * @return returns the maximum relative differential allowed before triggering Max or Min
     */
    public static double getMaxDiffForType(MeasurementState status, MeasurementResult res) {
        // The cases fall through, so without MinReached every type ends at MAX_INCREASE_GENERAL.
        // For STRENGTH at MinReached the result scales with the start value, e.g. 1000 gives 100.
        boolean minReached = status == MeasurementState.MinReached;
        switch (res.getType()) {

            case STRENGTH:
                if (minReached) return res.getStartVal() * 0.1;
            case DENSITY:
                if (minReached) return MAX_DECREASE_DENSITY;
            case DENSITY_EXISTING:
                if (minReached) return MAX_DECREASE_DENSITY_EXISTING;
            case INDOOR_INSTALLATION:
            default:
                return MAX_INCREASE_GENERAL;
        }
    }

    /**
     * Checks if the entered Starting Value is valid for the selected Type of measurement.
     *
     * @return Returns true if the given value is in range according to the {@link TYPE} parameter.<br>
     * If the parameter is of type {@link TYPE#INDOOR_INSTALLATION} and {@link IndoorInstallationType#NONE},
     * false is returned.
     */
    public static boolean checkStartValue(TYPE type, double startValue, IndoorInstallationType subtype) {
        // Bounds are inclusive, so 190 and 220 both pass for DENSITY.
        switch (type) {
            case DENSITY:
                return startValue >= (double) (DENSITY_START_MIN)
                        && startValue <= (double) (DENSITY_START_MAX);
            case DENSITY_EXISTING:
                return startValue >= (double) (DENSITY_EXISTING_START_MIN)
                        && startValue <= (double) (DENSITY_EXISTING_START_MAX);
            case STRENGTH:
                return startValue >= (double) (STRENGTH_START_MIN)
                        && startValue <= (double) (STRENGTH_START_MAX);
            case INDOOR_INSTALLATION:
                return checkIndoorInstallationStartingValue(subtype, startValue);
            default:
                return false;
        }
    }

    /**
     * Checks the current value of the Measurement.<br>
     * It checks if any of the Min or Max Ranges have been reached, as well as the special Case of
     * Indoor_Installation with Gas.
     *
     * @param type the type of measurement.
     * @return Returns {@linkplain MeasurementState#MaxReached} if the value is equal to or larger
     * than the OverPressure Max Range value, or if the Gas Type {@linkplain IndoorInstallationType#GAS}
     * is used and the value is equal to or larger than {@link #MAX_VALUE_GAS}.<br>
     * Returns {@linkplain MeasurementState#MinReached} if the value is equal to or smaller than the
     * OverPressure Min Range value.<br>
     * Returns {@linkplain MeasurementState#InRange} if no start value is set and for all other cases.
     */
    public static MeasurementState checkCurrentValue(TYPE type, MeasurementResult r, IndoorInstallationType subtype) {
        MeasurementState measurementStatus = MeasurementState.InRange;
        // Must stay before the reads below, because unboxing a null start value would throw.
        if (r.getStartVal() == null) return measurementStatus;
        final double currentVal = r.getCurrentVal();
        final double startVal = r.getStartVal();
        final double overPressureMax = startVal + MAX_INCREASE_GENERAL;
        switch (type) {

            case STRENGTH:
                // A 10 percent drop: start 1000 gives MinReached at 900 or below and MaxReached at
                // 1001.4 or above.
                if (currentVal <= startVal - startVal * 0.1) {
                    measurementStatus = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    measurementStatus = MeasurementState.MaxReached;
                }
                break;
            case DENSITY:
                // Boundaries count as reached: start 200 gives MinReached at exactly 199.
                if (currentVal <= startVal - MAX_DECREASE_DENSITY) {
                    measurementStatus = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    measurementStatus = MeasurementState.MaxReached;
                }
                break;
            case DENSITY_EXISTING:
                if (currentVal <= startVal - MAX_DECREASE_DENSITY_EXISTING) {
                    measurementStatus = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    measurementStatus = MeasurementState.MaxReached;
                }
                break;
            case INDOOR_INSTALLATION:
                // The run flag picks the allowed drop, 3 on the first run and 1 on the second.
                final double threshold = r.isSecondMeasurement()
                        ? startVal - MAX_DECREASE_INDOOR_INSTALLATION_RUN_2
                        : startVal - MAX_DECREASE_INDOOR_INSTALLATION_RUN_1;
                // The drop is tested first. GAS is then capped at MAX_VALUE_GAS whatever the start
                // value, before the general maximum applies.
                if (currentVal <= threshold) {
                    measurementStatus = MeasurementState.MinReached;
                } else if (subtype == IndoorInstallationType.GAS &&
                        currentVal >= MAX_VALUE_GAS) {
                    measurementStatus = MeasurementState.MaxReached;
                } else if (currentVal >= overPressureMax) {
                    measurementStatus = MeasurementState.MaxReached;
                }
                break;
            default:
                measurementStatus = MeasurementState.InRange;
                break;
        }
        return measurementStatus;
    }

    /**
     * Checks the end value of the given measurement.
     * For Indoor Installation it first checks for a gas leak and whether a redo is required
     * ({@link #REDO_MIN} - {@link #REDO_MAX}), then for the normal min/max ranges.
     *
     * @return returns {@link MeasurementState#NoStartVal} if no start value is set, otherwise the
     * resulting state.
     */
    public static MeasurementState checkEndValue(TYPE type, MeasurementResult r, IndoorInstallationType subtype) {
        MeasurementState result = MeasurementState.InRange;
        // Unlike checkCurrentValue, a missing start value is reported here as NoStartVal instead
        // of InRange.
        if (r.getStartVal() == null) {
            return MeasurementState.NoStartVal;
        }
        final double currentVal = r.getCurrentVal();
        final double startVal = r.getStartVal();
        final double overPressureMax = startVal + MAX_INCREASE_GENERAL;
        switch (type) {
            case STRENGTH:
                if (currentVal <= startVal - startVal * 0.1) {
                    result = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    result = MeasurementState.MaxReached;
                }
                break;
            case DENSITY:
                if (currentVal <= startVal - MAX_DECREASE_DENSITY) {
                    result = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    result = MeasurementState.MaxReached;
                }
                break;
            case DENSITY_EXISTING:
                if (currentVal <= startVal - MAX_DECREASE_DENSITY_EXISTING) {
                    result = MeasurementState.MinReached;
                } else if (currentVal >= overPressureMax) {
                    result = MeasurementState.MaxReached;
                }
                break;
            // Order matters here. The gas-leak tests run first, so on run 1 an end value of
            // exactly start - 10 is GasLeak, not a redo. With start 25, run 1 gives GasLeak at 15
            // or below and MinReached up to 22; run 2 gives GasLeak at 22 or below.
            case INDOOR_INSTALLATION:
                //check for gas leak
                if (!r.isSecondMeasurement() && currentVal <= startVal - REDO_MAX) {
                    result = MeasurementState.GasLeak;
                    break;
                } else if (r.isSecondMeasurement() && currentVal <= startVal - REDO_MIN) {
                    result = MeasurementState.GasLeak;
                    break;
                    //check for redo
                } else if (!r.isSecondMeasurement() && currentVal <= startVal - REDO_MIN && currentVal >= startVal - REDO_MAX) {
                    result = MeasurementState.MinReached;
                    break;
                }

                //check for normal min/max/inrange
                final double threshold = r.isSecondMeasurement()
                        ? startVal - MAX_DECREASE_INDOOR_INSTALLATION_RUN_2
                        : startVal - MAX_DECREASE_INDOOR_INSTALLATION_RUN_1;
                // Only reached when none of the tests above matched. On run 2 this catches end
                // values between start - 3 and start - 1, e.g. start 25 and end 23.5 gives
                // MinReached.
                if (currentVal <= threshold) {
                    result = MeasurementState.MinReached;
                } else if (subtype == IndoorInstallationType.GAS &&
                        currentVal >= MAX_VALUE_GAS) {
                    result = MeasurementState.MaxReached;
                } else if (currentVal >= overPressureMax) {
                    result = MeasurementState.MaxReached;
                }
                break;
        }
        return result;
    }

    /**
     * Calculates the time elapsed between now and the start of the measurement.
     *
     * @return A string representation of the time elapsed. Format is: <minutes> min, <seconds> sec
     */
    public static String getTimeElapsedString(MeasurementResult result) {
        long elapsed_time = Controller.get().clock_getCurrentTimeMillis() - result.getStartDateTime();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed_time);
        // Seconds are the remainder after whole minutes, e.g. 125000 ms gives "2 min, 5 sec".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed_time) - TimeUnit.MINUTES.toSeconds(minutes);
        // A fixed locale keeps the number formatting independent of the device setting.
        return String.format(Locale.GERMAN, "%d min, %d sec", minutes, seconds);
    }

}
