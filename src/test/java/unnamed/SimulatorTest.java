/*
 * Loads a two-process system with VerifierTest.open and waits for the simulator to list its
 * enabled steps. It takes the one synchronised step through the Simulator menu. It then checks
 * that both template views marked the target location and that the step was added to the JMSCLog
 * trace.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Test;

import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.simulator.JMSCLog;

public class SimulatorTest {
    @Test
    public void synchronisedStepMovesBothInstances() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        VerifierTest.open(frame);
        SimulatorPanel simulator = (SimulatorPanel)TestSupport.field(frame, "simulator");
        ListModel steps = ((JList)TestSupport.field(simulator, "stepList")).getModel();
        // Waits up to about ten seconds for the engine to fill the step list.
        for (int i = 0; i < 100 && steps.getSize() == 0; i++) Thread.sleep(100);
        assertEquals(1, steps.getSize());
        assertEquals("P: a -> b, Q: c -> d (go)", steps.getElementAt(0));
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    frame.getJMenuBar().getMenu(5).getItem(0).doClick(); // Simulator > Next
                }
            });
        TemplateView[] views = (TemplateView[])TestSupport.field(simulator, "views");
        // Both views mark id1, so one step moved both instances.
        assertEquals("id1", TestSupport.field(views[0], "marked"));
        assertEquals("id1", TestSupport.field(views[1], "marked"));
        assertEquals(1, JMSCLog.trace.size());
        assertEquals("P: a -> b, Q: c -> d (go)", JMSCLog.trace.elementAt(0));
        frame.dispose();
    }
}
