package unnamed;

/**
 * Tells the engine to quit; no reply is read.
 */
public class StopEngineCommand extends ConnectionCommand {
    public StopEngineCommand() {
        super("quit");
    }

    protected void execute(EngineConnection engine) throws Exception {
        // Only sends the request, since no reply is read.
        engine.tell(request);
    }
}
