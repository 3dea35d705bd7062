package unnamed;

/**
 * A text system file could not be parsed.
 */
public class DocumentParseException extends Exception {
    public DocumentParseException(String message) {
        // Carries only the message; no cause is chained.
        super(message);
    }
}
