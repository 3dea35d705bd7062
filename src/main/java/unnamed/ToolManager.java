package unnamed;

import javax.swing.JMenuBar;

/** STUB: filled by the verifier issue. */
public class ToolManager {
    private ModelOptions options = new ModelOptions();

    public void addListener(ModelListener listener) {
    }

    public void setQueryPanel(QueryPanel panel) {
    }

    public void addMenus(JMenuBar menuBar) {
    }

    public ModelOptions getOptions() {
        return options;
    }
}
