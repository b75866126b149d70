package unnamed;

/**
 * Data to be signed, handed out in one or more parts until hasMoreData turns false.
 */
public abstract class SigningContext {
    public abstract boolean hasMoreData();

    public abstract byte[] getData();
}
