package unnamed;

/** STUB: filled by the engine issue. */
public class EngineConnection {
    public static final int MODE_AUTO = 0;
    public static final int MODE_NATIVE = 1;
    public static final int MODE_SERVER = 2;

    public String enginePath;
    public String serverHost;
    public int serverPort;
    public int connectionMode;
    public int connectedPort;
    public Holder modelHolder;

    public void init() {
    }

    public void connect() {
    }

    public void send(ConnectionCommand command) {
    }

    public void waitForCompletion() {
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isRemote() {
        return false;
    }

    public void disconnect() {
    }

    public void kill() {
    }

    public void dispose() {
    }

    public void addConnectionListener(ConnectionListener listener) {
    }

    public void removeConnectionListener(ConnectionListener listener) {
    }

    public void register(ModelListener listener) {
    }
}
