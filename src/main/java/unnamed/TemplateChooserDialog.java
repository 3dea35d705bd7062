package unnamed;

import java.awt.Frame;

/** STUB: filled by the documents issue. */
public class TemplateChooserDialog {
    public static boolean choose(Frame owner, String title, String[] labels, boolean[] values) {
        return false;
    }
}
