package unnamed;

/**
 * Told about the state of the engine connection. Called on the connection's worker thread.
 */
public interface ConnectionListener {
    void onConnected(EngineConnection connection);

    void handleError(Throwable t);

    void onDisconnected(EngineConnection connection);
}
