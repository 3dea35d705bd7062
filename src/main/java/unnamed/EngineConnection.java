package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The connection to the verification engine: the program at enginePath, talked to over its
 * stdin/stdout (native), or a server at serverHost:serverPort (server). Sent commands run one by
 * one on a worker thread. A command that runs while there is no connection fails quietly: the
 * loss was already reported by connect or by the error that killed the connection.
 */
public class EngineConnection {
    /**
     * AUTO tries the local program first and falls back to the server.
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_NATIVE = 1;
    public static final int MODE_SERVER = 2;

    public String enginePath;
    public String serverHost;
    public int serverPort;
    public int connectionMode;
    public int connectedPort;
    /** Gets the SystemModel of each model the engine accepts (set on the Swing thread). */
    public Holder modelHolder;

    /**
     * The queue of pending commands. It is also the lock and monitor for running and worker.
     */
    private Vector queue = new Vector();
    /* set while the worker runs a command */
    private boolean running;
    private Thread worker;
    private Vector listeners = new Vector();
    private Vector modelListeners = new Vector();
    private volatile Process process;
    private volatile Socket socket;
    private volatile BufferedReader in;
    private volatile Writer out;

    public void init() {
        worker = new Thread("Engine connection") {
                public void run() {
                    while (true) {
                        ConnectionCommand command;
                        synchronized (queue) {
                            // Clearing running and notifying before waiting wakes
                            // waitForCompletion once the last command has finished.
                            running = false;
                            queue.notifyAll();
                            while (queue.isEmpty()) {
                                // dispose sets worker to null. The thread returns only when the
                                // queue is empty, so commands already queued still run.
                                if (worker != this) return;
                                try {
                                    queue.wait();
                                } catch (InterruptedException e) {}
                            }
                            command = (ConnectionCommand)queue.remove(0);
                            running = true;
                        }
                        try {
                            command.execute(EngineConnection.this);
                        } catch (Throwable t) {
                            // Once the connection is gone, failures are dropped, except an error
                            // reply from the engine.
                            if (t instanceof ServerException || isConnected()) fireError(t);
                        }
                    }
                }
            };
        // A daemon thread, so a worker waiting on the queue does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Connects on the calling thread, so a failure reaches the listeners' handleError there: the
     * frame calls this on the Swing thread with a listener that shows a modal dialog, and then
     * blocks that thread in waitForCompletion, so the dialog must not come from the worker.
     * onConnected goes through invokeLater and reads the listeners only when it runs: by then
     * the frame, swapped out while it connects, has put itself back and shows the status.
     */
    public void connect() {
        try {
            IOException nativeError = null;
            if (connectionMode != MODE_SERVER) {
                try {
                    ProcessBuilder builder = new ProcessBuilder(new String[] { enginePath });
                    // The engine shares this program's stderr, so nothing here has to read it.
                    process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
                    open(process.getInputStream(), process.getOutputStream());
                } catch (IOException e) {
                    // In native mode a failed start is final, and no server is tried.
                    if (connectionMode == MODE_NATIVE) throw e;
                    nativeError = e;
                }
            }
            // in is still null when the native program was not tried or failed to start.
            if (in == null) {
                try {
                    socket = new Socket(serverHost, serverPort);
                } catch (IOException e) {
                    // In auto mode both messages are kept, the native one first, on separate
                    // lines.
                    throw nativeError == null ? e : new IOException(nativeError.getMessage() + "\n" + e.getMessage());
                }
                // connectedPort is set only for server connections.
                connectedPort = serverPort;
                open(socket.getInputStream(), socket.getOutputStream());
            }
        } catch (IOException e) {
            fireError(e);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Object[] l = listeners.toArray();
                    for (int i = 0; i < l.length; i++) ((ConnectionListener)l[i]).onConnected(EngineConnection.this);
                }
            });
        Object[] l = modelListeners.toArray();
        // Model listeners are told on the calling thread right after connecting, each with a new
        // ModelOptions.
        for (int i = 0; i < l.length; i++) ((ModelListener)l[i]).onOptionsChanged(new ModelOptions());
    }

    private void open(InputStream input, OutputStream output) throws IOException {
        in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        out = new OutputStreamWriter(output, "UTF-8");
    }

    /** Writes one request line (run on the worker thread). */
    void tell(String request) throws IOException {
        // Reads the field once, so a kill on another thread cannot null it between the check and
        // the write.
        Writer w = out;
        if (w == null) throw new IOException("Not connected to the engine.");
        w.write(request + "\n");
        w.flush();
    }

    /** Writes one request line and reads the reply line (run on the worker thread). */
    String ask(String request) throws IOException, ProtocolException {
        tell(request);
        BufferedReader r = in;
        // After kill, in is null, and this reads as the engine having closed.
        String reply = r == null ? null : r.readLine();
        if (reply == null) throw new ProtocolException("The engine closed the connection.");
        // A keyword alone, or followed by a space or '|': "OK", "ERROR x" and "SATISFIED|..."
        // pass, "OKAY" fails.
        if (!reply.matches("(OK|ERROR|SATISFIED|NOT SATISFIED|MAYBE SATISFIED)([ |].*)?")) {
            throw new ProtocolException("Unreadable reply from the engine: " + reply);
        }
        return reply;
    }

    public void send(ConnectionCommand command) {
        synchronized (queue) {
            queue.addElement(command);
            // Wakes the worker if it is waiting on an empty queue.
            queue.notifyAll();
        }
    }

    /** Drops the commands still waiting. */
    void clearQueue() {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    /** Blocks until no command waits or runs. Never called on the worker thread. */
    public void waitForCompletion() {
        synchronized (queue) {
            // running covers a command already taken off the queue but still executing.
            while (running || !queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, possibly with commands still pending.
                    return;
                }
            }
        }
    }

    public boolean isConnected() {
        return in != null;
    }

    public boolean isRemote() {
        return socket != null;
    }

    /** Closes the connection after the commands sent before. */
    public void disconnect() {
        // Queued, so it runs after everything sent before it. Commands sent later find no
        // connection and fail quietly.
        send(new ConnectionCommand() {
                protected void execute(EngineConnection engine) {
                    kill();
                }
            });
    }

    /**
     * Closes the connection at once; a command waiting for its reply then fails quietly. Never
     * waits for the worker: a listener's handleError calls this on the worker thread.
     */
    public void kill() {
        // Read first, so listeners hear of a disconnect only when there was a connection.
        boolean connected = isConnected();
        in = null;
        out = null;
        if (process != null) process.destroy();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {}
        process = null;
        socket = null;
        if (connected) {
            Object[] l = listeners.toArray();
            for (int i = 0; i < l.length; i++) ((ConnectionListener)l[i]).onDisconnected(this);
        }
    }

    /** Kills the connection and ends the worker thread. */
    public void dispose() {
        kill();
        synchronized (queue) {
            // With worker null, the thread exits once the queue is empty.
            worker = null;
            queue.notifyAll();
        }
    }

    private void fireError(Throwable t) {
        // Iterates a copy, so a listener may add or remove listeners while being called.
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) ((ConnectionListener)l[i]).handleError(t);
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.addElement(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        listeners.removeElement(listener);
    }

    public void register(ModelListener listener) {
        modelListeners.addElement(listener);
    }
}
