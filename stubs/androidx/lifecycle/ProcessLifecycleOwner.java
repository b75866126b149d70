// Stand-in for androidx.lifecycle:lifecycle-process's ProcessLifecycleOwner (not served here):
// called members only. The process lifecycle is created and stays so: no activity tracking.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final Lifecycle lifecycle = new Lifecycle() {
        private final List<LifecycleObserver> observers = new ArrayList<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
            Lifecycling.lifecycleEventObserver(observer).onStateChanged(INSTANCE, Event.ON_CREATE);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            // Always CREATED, while the real process lifecycle moves to STARTED and RESUMED as the
            // app's activities come to the foreground.
            return State.CREATED;
        }
    };

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
