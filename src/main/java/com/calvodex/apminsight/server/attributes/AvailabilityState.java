package com.calvodex.apminsight.server.attributes;

/**
 * Availability of a monitor. The numerical form is what APM_MO.STATUS stores and what
 * {@code InsightUtilApi.getMonitorStatus} hands out (the callers read 5 as suspended; 7 there means
 * under maintenance, a state kept apart from the availability).
 */
public enum AvailabilityState {

    NOTAVAILABLE(0),
    AVAILABLE(1),
    TROUBLE(2),
    CRITICAL(3),
    /**
     * The numbers are stored values and must not be renumbered. 4 and 7 have no state here.
     */
    SUSPENDED(5);

    private final int numericalForm;

    AvailabilityState(int numericalForm) {
        this.numericalForm = numericalForm;
    }

    public int getNumericalForm() {
        return numericalForm;
    }

    /** The state of a stored status; an unknown or unset status (-1) is AVAILABLE. */
    public static AvailabilityState fromNumericalForm(int numericalForm) {
        // Only an exact match counts, so a status added to the column without a state here reads
        // as AVAILABLE.
        for (AvailabilityState state : values()) {
            if (state.numericalForm == numericalForm) {
                return state;
            }
        }
        return AVAILABLE;
    }
}
