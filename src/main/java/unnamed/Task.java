package unnamed;

public interface Task {
    boolean isSuccessful();
}
