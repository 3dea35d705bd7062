package unnamed;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

/** STUB: filled by the simulator issue. */
public class SimulatorPanel extends JPanel {
    public SimulatorPanel(TalvitecFrame frame, Holder model, EngineConnection engine) {
    }

    public void addMenus(JMenuBar menuBar) {
    }

    public void setZoom(float zoom) {
    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

    public void zoomNormal() {
    }

    public void cleanUp() {
    }
}
