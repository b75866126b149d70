package unnamed;

import androidx.lifecycle.LifecycleObserver;

/**
 * Observes the application's process lifecycle through annotated methods.
 */
public interface AppLifecycleObserver extends LifecycleObserver {
}
