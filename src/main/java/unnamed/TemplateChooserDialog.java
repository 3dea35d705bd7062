package unnamed;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal list of check boxes, one per template.
 */
public class TemplateChooserDialog {
    /** On OK copies the boxes into values and returns true. */
    public static boolean choose(Frame owner, String title, String[] labels, boolean[] values) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        JCheckBox[] boxes = new JCheckBox[labels.length];
        // labels and values must be the same length. values gives each box's starting state.
        for (int i = 0; i < labels.length; i++) panel.add(boxes[i] = new JCheckBox(labels[i], values[i]));
        // Cancel or closing the dialog returns false and leaves values untouched.
        if (JOptionPane.showConfirmDialog(owner, new JScrollPane(panel), title, JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        for (int i = 0; i < labels.length; i++) values[i] = boxes[i].isSelected();
        return true;
    }
}
