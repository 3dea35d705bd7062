/*
 * Keeps the single ModelOptions object and a list of ModelListeners, and fills the fifth menu of a
 * menu bar with radio items for the trace mode. Choosing an item writes the mode into the shared
 * options, then updates the query panel, then notifies every listener in the order they were
 * added.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

/**
 * Holds the model options and the Options menu that changes them.
 */
public class ToolManager {
    private ModelOptions options = new ModelOptions();
    private Vector listeners = new Vector();
    private QueryPanel queryPanel;

    public void addListener(ModelListener listener) {
        listeners.addElement(listener);
    }

    public void setQueryPanel(QueryPanel panel) {
        queryPanel = panel;
    }

    public ModelOptions getOptions() {
        return options;
    }

    /** Fills the Options menu, the fifth menu of the bar. */
    public void addMenus(JMenuBar menuBar) {
        // Throws if the bar has fewer than five menus.
        JMenu menu = menuBar.getMenu(4);
        ButtonGroup group = new ButtonGroup();
        addItem(menu, group, "Diagnostic Trace: None", ModelOptions.Mode.NONE);
        addItem(menu, group, "Diagnostic Trace: Some", ModelOptions.Mode.SOME);
    }

    private void addItem(JMenu menu, ButtonGroup group, String text,
        final ModelOptions.Mode mode) {
        // The item matching the current mode starts selected; the group keeps exactly one selected
        // afterwards.
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(text,
            options.mode == mode);
        item.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                options.mode = mode;
                // setQueryPanel must have been called before any item is chosen, because
                // queryPanel is used without a null check.
                queryPanel.updateSelectionMode(options);
                for (int i = 0; i < listeners.size(); i++)
                    ((ModelListener)listeners.elementAt(i)).onOptionsChanged(options);
            }
        });
        group.add(item);
        menu.add(item);
    }
}
