package unnamed;

/**
 * A signing context over one byte array, handed out in a single part.
 */
public class BinarySigningContext extends SigningContext {
    private byte[] data;

    public BinarySigningContext(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean hasMoreData() {
        return data != null;
    }

    @Override
    public byte[] getData() {
        // The array is handed out once. Afterwards hasMoreData is false and getData returns null.
        byte[] result = data;
        data = null;
        return result;
    }
}
