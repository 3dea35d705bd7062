package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * An action that drives buttons which keep their own text and tool tip.
 */
public abstract class ButtonBarTarget extends AbstractAction {
    public ButtonBarTarget(String name) {
        super(name);
    }

    /** The button fires this action and is enabled exactly when this action is. */
    public void bindButton(final JButton button) {
        button.addActionListener(this);
        // Copies the current state now, because the listener only sees later changes.
        button.setEnabled(isEnabled());
        addPropertyChangeListener(new PropertyChangeListener() {
            public final void propertyChange(PropertyChangeEvent e) {
                // Only the enabled property is mirrored, since the button keeps its own text and
                // tool tip.
                if (e.getPropertyName().equals("enabled"))
                    button.setEnabled(isEnabled());
            }
        });
    }
}
