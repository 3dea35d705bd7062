/*
 * A simulator view fed by a Holder. Whenever the holder's value changes, update rebuilds one
 * TemplateView per instance, and reset moves to the initial state. Each state change marks the
 * current location in each view and sends a "successors" request to the engine; the reply fills
 * the step list and the targets vector on the Swing thread. Next, from the button, the menu or a
 * double click, appends the chosen step to the JMSCLog trace and moves to that step's target
 * state.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.simulator.JMSCLog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The simulator tab: the system loaded in the engine, one drawing per instance with its current
 * location marked, the enabled steps of the current state (asked from the engine) and the trace
 * of the steps taken.
 */
public class SimulatorPanel extends JPanel implements Observer {
    private Holder model;
    private EngineConnection engine;
    private SystemModel system;
    /** The current location id of each instance. */
    private String[] state;
    private TemplateView[] views;
    private float zoom = Main.defaultSimulatorZoom;
    private JPanel viewPanel = new JPanel(new GridLayout(0, 1));
    /**
     * setState clears this list together with targets, and showSteps adds to both in step, so
     * index i of each describes the same step.
     */
    private DefaultListModel steps = new DefaultListModel();
    /** The state each listed step leads to. */
    private Vector targets = new Vector();
    private JList stepList = new JList(steps);
    private Action nextAction = new AbstractAction("Next") {
            public final void actionPerformed(ActionEvent e) {
                next();
            }
        };
    private Action resetAction = new AbstractAction("Reset") {
            public final void actionPerformed(ActionEvent e) {
                reset();
            }
        };

    public SimulatorPanel(TalvitecFrame frame, Holder model, EngineConnection engine) {
        super(new BorderLayout());
        this.model = model;
        this.engine = engine;
        // Response hands a newly loaded SystemModel to engine.modelHolder, so setting it here
        // routes each loaded model to this panel's update.
        engine.modelHolder = model;
        model.addObserver(this);

        stepList.addMouseListener(new MouseAdapter() {
                public final void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) next();
                }
            });
        JPanel stepPanel = new JPanel(new BorderLayout());
        stepPanel.add(new JScrollPane(stepList), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        buttons.add(new JButton(nextAction));
        buttons.add(new JButton(resetAction));
        stepPanel.add(buttons, BorderLayout.SOUTH);
        JPanel control = new JPanel(new GridLayout(2, 1));
        control.add(titled(stepPanel, "Enabled Steps"));
        control.add(titled(new JScrollPane(new JList(JMSCLog.trace)), "Trace"));
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, control, new JScrollPane(viewPanel)),
            BorderLayout.CENTER);
        // One call at the end draws the holder's current value, so a model set before the panel
        // was built is shown too.
        update(model, model.value);
    }

    private static JComponent titled(JComponent c, String title) {
        c.setBorder(BorderFactory.createTitledBorder(title));
        return c;
    }

    /** The model holder changed: a SystemModel is drawn from its initial state, null clears. */
    public void update(Observable o, Object value) {
        system = (SystemModel)value;
        viewPanel.removeAll();
        // With no system, the step list is emptied and both actions are disabled below, since
        // reset and next need a system and its views.
        if (system == null) {
            state = null;
            steps.removeAllElements();
            targets.removeAllElements();
            JMSCLog.close();
            viewPanel.add(new JLabel("No system loaded.", JLabel.CENTER));
        } else {
            // views, templates and instances share indexes: view i draws template i under the
            // title of instance i. setState relies on this when it marks ids[i] in views[i].
            views = new TemplateView[system.instances.length];
            for (int i = 0; i < views.length; i++) {
                views[i] = new TemplateView();
                views[i].setTemplate(system.templates[i]);
                views[i].setZoom(zoom);
                JPanel p = new JPanel(new BorderLayout());
                p.add(views[i], BorderLayout.CENTER);
                viewPanel.add(titled(p, system.instances[i]));
            }
            reset();
        }
        nextAction.setEnabled(system != null);
        resetAction.setEnabled(system != null);
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    private void reset() {
        JMSCLog.close();
        setState(system.initial);
    }

    private void next() {
        // With nothing selected, i is -1 and next does nothing. The step text goes into the trace
        // before the state changes, and its target is the id array that showSteps parsed for the
        // same index.
        int i = stepList.getSelectedIndex();
        if (i >= 0) {
            JMSCLog.trace.addElement(steps.elementAt(i));
            setState((String[])targets.elementAt(i));
        }
    }

    /** Marks the state's locations and asks the engine for its enabled steps. */
    private void setState(final String[] ids) {
        // state is stored before the request is sent. The reply callback compares it by reference,
        // so a reply that arrives after a later setState is dropped even if its ids are equal.
        state = ids;
        steps.removeAllElements();
        targets.removeAllElements();
        // For ids {"id0", "id3"} the request is "successors id0 id3".
        StringBuffer request = new StringBuffer("successors");
        for (int i = 0; i < ids.length; i++) {
            views[i].setMarked(ids[i]);
            request.append(' ').append(ids[i]);
        }
        engine.send(new ConnectionCommand(request.toString()) {
                protected void onReply(final String reply) throws Exception {
                    super.onReply(reply);
                    // The list models are changed only through invokeLater, so they are touched on
                    // the Swing thread.
                    SwingUtilities.invokeLater(new Runnable() {
                            public final void run() {
                                // A reply for a state left meanwhile is dropped.
                                if (state == ids) showSteps(reply);
                            }
                        });
                }
            });
    }

    /** Lists the steps of a reply "OK <text>|<id> <id> ...;<text>|<id> ...". */
    private void showSteps(String reply) {
        // substring(2) drops the leading "OK". For "OK a|id1 id2;b|id0" the list gets "a" and "b",
        // with targets {"id1", "id2"} and {"id0"}. lastIndexOf lets a step's text contain '|'
        // itself.
        StringTokenizer t = new StringTokenizer(reply.substring(2), ";");
        while (t.hasMoreTokens()) {
            String step = t.nextToken();
            int bar = step.lastIndexOf('|');
            steps.addElement(step.substring(0, bar).trim());
            targets.addElement(step.substring(bar + 1).trim().split(" "));
        }
        // The first step is preselected so that Next works without a click; with no steps, index 0
        // selects nothing.
        stepList.setSelectedIndex(0);
    }

    /** Adds the Simulator menu before Help. */
    public void addMenus(JMenuBar menuBar) {
        JMenu menu = new JMenu("Simulator");
        menu.setMnemonic(KeyEvent.VK_S);
        menu.add(nextAction);
        menu.add(resetAction);
        // The index getMenuCount() - 1 puts the menu just before the bar's last menu.
        menuBar.add(menu, menuBar.getMenuCount() - 1);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        // The system check skips the views when no system is loaded. The zoom is still kept and
        // used for the views the next update builds.
        for (int i = 0; system != null && i < views.length; i++) views[i].setZoom(zoom);
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    public void zoomIn() {
        // zoomOut divides by the same factor, so one zoomIn followed by one zoomOut returns to
        // about the same zoom.
        setZoom(zoom * 1.25f);
    }

    public void zoomOut() {
        setZoom(zoom / 1.25f);
    }

    public void zoomNormal() {
        setZoom(Main.defaultSimulatorZoom);
    }

    public void cleanUp() {
        // Once removed from the holder's observers, the panel no longer receives update calls, and
        // the holder no longer refers to it.
        model.deleteObserver(this);
    }
}
