package app.reminder.model;

/**
 * Abstract value type whose instances come only from builder(); start and end are plain longs with
 * no range check here.
 */
public abstract class Schedule {

    /**
     * Every call returns a new ScheduleValue.Builder, so callers never share builder state.
     */
    public static ScheduleBuilder builder() {
        return new ScheduleValue.Builder();
    }

    /**
     * The start time.
     *
     * @return The time.
     */
    public abstract long getStart();

    /**
     * The display label.
     *
     * @return The label.
     */
    public abstract String getLabel();

    /**
     * The end time.
     *
     * @return The time.
     */
    public abstract long getEnd();

    /**
     * Each setter returns the builder so calls can be chained before build().
     */
    public abstract static class ScheduleBuilder {

        /**
         * Sets the start time.
         *
         * @param start The start time.
         */
        public abstract ScheduleBuilder setStart(long start);

        /**
         * Sets the label.
         *
         * @param label The label.
         */
        public abstract ScheduleBuilder setLabel(String label);

        /**
         * Sets the end time.
         *
         * @param end The time.
         */
        public abstract ScheduleBuilder setEnd(long end);

        /**
         * Builds the schedule.
         */
        public abstract Schedule build();

    }

}
