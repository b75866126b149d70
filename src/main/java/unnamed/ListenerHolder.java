/*
 * Declares a one-method Callback interface and holds a private static default instance.
 */
package unnamed;

public abstract class ListenerHolder {
    private static final ListenerHolder defaultInstance= new NoOpCallback();
    public interface Callback {
        void invoke();
    }

}
