package unnamed;

/** STUB: filled by the engine issue. */
public class ConnectionCommand {
    public ConnectionCommand() {
    }

    public ConnectionCommand(ToolManager tools) {
    }
}
