package unnamed;

/**
 * A command for the engine: one request line, one reply line. Commands run one by one on the
 * connection's worker thread.
 */
public class ConnectionCommand {
    /** The line sent, without the line end. */
    protected String request;

    /**
     * Leaves request null, for subclasses that override execute.
     */
    public ConnectionCommand() {
    }

    public ConnectionCommand(String request) {
        this.request = request;
    }

    /** Sends the options: "options trace=none" or "options trace=some". */
    public ConnectionCommand(ToolManager tools) {
        // E.g. a mode of "none" gives "options trace=none".
        this("options trace=" + tools.getOptions().mode);
    }

    /**
     * Runs on the worker thread: sends the request, reads one reply line and hands it to
     * onReply. A reply that cannot be read throws a ProtocolException.
     */
    protected void execute(EngineConnection engine) throws Exception {
        onReply(engine.ask(request));
    }

    /**
     * Called on the worker thread with the reply line. This one throws a ServerException for an
     * "ERROR ..." reply.
     */
    protected void onReply(String reply) throws Exception {
        // Removes the five letters and the spaces after them: "ERROR bad query" gives "bad query".
        // Every other reply passes quietly.
        if (reply.startsWith("ERROR")) throw new ServerException(reply.substring(5).trim());
    }
}
