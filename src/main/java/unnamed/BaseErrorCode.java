package unnamed;

import java.io.Serializable;

/**
 * Base of the SDK's errors: a numeric type, and a text that subclasses give through either
 * getDescription or getMessage (each falls back to the other).
 */
public abstract class BaseErrorCode implements Serializable {
    protected int type;

    public BaseErrorCode(int type) {
        this.type = type;
    }

    public int getErrorCode() {
        return type;
    }

    /**
     * A subclass must override one of these. With neither, each calls the other until
     * StackOverflowError.
     */
    public String getDescription() {
        return getMessage();
    }

    public String getMessage() {
        return getDescription();
    }
}
