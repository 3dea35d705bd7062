package unnamed;

/**
 * The engine refused something; the connection is kept.
 */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
