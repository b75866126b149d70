package unnamed;

/**
 * Receives the task that completed.
 */
public interface PendingResult {
    void setResult(Task task);
}
