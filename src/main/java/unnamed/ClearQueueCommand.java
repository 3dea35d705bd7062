package unnamed;

/**
 * When run, drops every command still waiting in the connection's queue.
 */
public class ClearQueueCommand extends ConnectionCommand {
    protected void execute(EngineConnection engine) {
        // Only waiting commands are dropped: this one has already left the queue.
        engine.clearQueue();
    }
}
