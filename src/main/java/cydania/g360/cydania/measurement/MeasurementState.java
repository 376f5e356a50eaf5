package cydania.g360.cydania.measurement;

/**
 * Outcomes returned by the MeasurementHelper range checks.
 */
public enum MeasurementState {
    MinReached,
    MaxReached,
    InRange,
    GasLeak,
    NotGoodReDo,
    //When start val is null
    NoStartVal
}
