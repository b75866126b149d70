package unnamed;

/**
 * The default holder: a callback that does nothing.
 */
final class NoOpCallback extends ListenerHolder implements ListenerHolder.Callback {
    @Override
    public void invoke() {
    }
}
