package app.reminder.model;

/**
 * Pairs a reminder with the text shown for it. Both are set once in the constructor and have no
 * setters.
 */
public class ReminderLink {

    private ReminderRecord reminder;

    private String text;

    /**
     * Constructs the Reminder link.
     *
     * @param reminder The reminder.
     * @param text     The text.
     */
    public ReminderLink(ReminderRecord reminder, String text) {
        this.reminder = reminder;
        this.text = text;
    }

    /**
     * The reminder.
     *
     * @return The reminder.
     */
    public ReminderRecord getReminder() {
        return reminder;
    }

    /**
     * The display text.
     *
     * @return The text.
     */
    public String getText() {
        return text;
    }

}
