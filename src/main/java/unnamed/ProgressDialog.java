package unnamed;

import java.awt.Frame;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/** STUB: filled by the verifier issue. */
public class ProgressDialog extends JDialog {
    public ProgressDialog(Frame owner, PropertyChangeListener listener) {
        super(owner, "Model checking...");
    }

    public void open() {
    }
}
