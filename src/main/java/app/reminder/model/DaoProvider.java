package app.reminder.model;

import dagger.internal.Factory;

/**
 * Singleton provider, but get() caches nothing, so every call builds a new ReminderRepository.
 */
public final class DaoProvider implements Factory<ReminderRepository> {

    /**
     * Returns the shared provider instance.
     */
    public static DaoProvider getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Creates a new instance of the repository.
     */
    public static ReminderRepository create() {
        return new ReminderRepository();
    }

    /**
     * Resolves the instance.
     *
     * @return The instance.
     */
    @Override
    public ReminderRepository get() {
        return create();
    }

    /**
     * Singleton static holder.
     */
    private static final class Holder {
        /**
         * Created when Holder is first touched by getInstance(), and JVM class initialization
         * makes that creation happen once across threads.
         */
        private static final DaoProvider INSTANCE = new DaoProvider();
    }

}
