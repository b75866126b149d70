package unnamed;

/**
 * Receives errors as PCNetError and lists of names from the same source.
 */
public interface EventHandler extends RequestCallback {
    void handleEvent(PCNetError err);

    void handleNames(String[] arr);
}
