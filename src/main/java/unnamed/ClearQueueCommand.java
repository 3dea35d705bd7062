package unnamed;

/** STUB: filled by the engine issue. */
public class ClearQueueCommand extends ConnectionCommand {
}
