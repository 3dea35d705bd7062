package unnamed;

import java.awt.Window;

public final class ResourceCleaner {
    private ResourceCleaner() {
    }

    /**
     * Disposes every window that is still open.
     */
    public static void cleanUp() {
        Window[] windows = Window.getWindows();
        // getWindows also lists owned and hidden windows, so each one is disposed.
        for (int i = 0; i < windows.length; i++) windows[i].dispose();
    }
}
