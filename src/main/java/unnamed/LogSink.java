package unnamed;

/**
 * Where the SDK's log lines go; each call returns what the underlying log returns.
 */
public interface LogSink {
    int debug(String method, String message);

    int verbose(String method, String message);

    int info(String method, String message);

    int warn(String method, String message);

    int error(String method, String message);

    int warnWithThrowable(String method, String message, Throwable tr);

    int errorWithThrowable(String method, String message, Throwable tr);
}
