/*
 * A small non-modal dialog with a message label and a Cancel button, shown during a model-checking
 * run. Cancel reports to the listener as a "cancel" property change from false to true, with this
 * dialog as the source. The dialog does not hide itself, so closing it is left to the listener or
 * the owner.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Shown while queries are checked; its Cancel button tells the listener.
 */
public class ProgressDialog extends JDialog {
    public ProgressDialog(Frame owner, final PropertyChangeListener listener) {
        super(owner, "Model checking...");
        // Only Cancel ends a run, so that the listener always hears of it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JLabel label = new JLabel("Model checking...");
        label.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));
        getContentPane().add(label, BorderLayout.CENTER);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                listener.propertyChange(new PropertyChangeEvent(ProgressDialog.this,
                    "cancel", Boolean.FALSE, Boolean.TRUE));
            }
        });
        getContentPane().add(cancel, BorderLayout.SOUTH);
    }

    public void open() {
        pack();
        // The dialog is packed first so it is sized to its label and button, and then it is
        // centred on the owner. As the dialog is not modal, setVisible returns at once.
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
