package unnamed;

import tech.brisavik.sdk.v5.PCTask;

/**
 * What every request callback shares: the started task handed over, and the cancellation.
 */
public interface RequestCallback {
    default void onTaskStarted(PCTask task) {
    }

    default void onCancelled() {
    }
}
