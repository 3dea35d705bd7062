package unnamed;

/**
 * The engine sent a reply that cannot be read; the connection is killed.
 */
public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        // The message describes the reply that could not be read.
        super(message);
    }
}
