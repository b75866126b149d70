package unnamed;

/**
 * How a transaction's or an operation's text is shown; valueOf takes the server's render-type
 * strings, and an unknown one falls back to raw at the parsers.
 */
public enum RenderType {
    raw
}
