package unnamed;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A toolbar toggle button for a tool action; it follows the action's Action.SELECTED_KEY.
 */
public class ToolToggleButton extends JToggleButton {
    /**
     * The Action constructor takes text, icon and selected state from the action's properties.
     */
    public ToolToggleButton(Action action) {
        super(action);
    }
}
