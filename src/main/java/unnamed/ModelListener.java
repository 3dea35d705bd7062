package unnamed;

/**
 * Told when the model options change.
 */
public interface ModelListener {
    /**
     * Called with the options object after its values change.
     */
    void onOptionsChanged(ModelOptions options);
}
