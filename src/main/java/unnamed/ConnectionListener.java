package unnamed;

/**
 * Told about the state of the engine connection: onConnected on the Swing thread, errors of
 * connect on the caller's thread, the rest on the connection's worker thread.
 */
public interface ConnectionListener {
    void onConnected(EngineConnection connection);

    /**
     * May run on the worker thread, so it must not call waitForCompletion, which would then never
     * return.
     */
    void handleError(Throwable t);

    void onDisconnected(EngineConnection connection);
}
