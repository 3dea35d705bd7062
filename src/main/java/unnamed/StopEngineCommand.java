package unnamed;

/** STUB: filled by the engine issue. */
public class StopEngineCommand extends ConnectionCommand {
}
