package unnamed;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/** STUB: filled by the verifier issue. */
public abstract class ButtonBarTarget extends AbstractAction {
    public ButtonBarTarget(String name) {
        super(name);
    }

    public void bindButton(JButton button) {
    }
}
