package unnamed;

/**
 * A system could not be read.
 */
public class ModelLoadException extends Exception {
    public ModelLoadException(String message) {
        // The message says why the system could not be read.
        super(message);
    }
}
