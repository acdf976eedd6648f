package co.pridania.budrtcclient;

/**
 * Receives the client's log lines, each with the tag of the class that wrote it.
 */
public interface BudRTCLogger {
    void debug(final String tag, final String message);

    void info(final String tag, final String message);

    void warn(final String tag, final String message);

    void error(final String tag, final String message);
}
