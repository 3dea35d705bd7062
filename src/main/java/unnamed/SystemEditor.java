package unnamed;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JPanel;

/** STUB: filled by the editor issue. */
public class SystemEditor extends JPanel {
    public SystemEditor(TalvitecFrame frame, Holder documentHolder, Holder systemHolder, Holder fileNameHolder) {
    }

    public void commitEdits() {
    }

    public Collection getActions() {
        return new Vector();
    }

    public void addTemplate() {
    }

    public void deleteTemplate() {
    }

    public void setTemplates(Vector templates) {
    }

    public void setZoom(float zoom) {
    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

    public void zoomNormal() {
    }

    public void zoomToFit() {
    }

    public void setGridVisible(boolean visible) {
    }

    public void setSnapEnabled(boolean enabled) {
    }

    public void makeGridCoarser() {
    }

    public void makeGridTighter() {
    }

    public void snapToGrid() {
    }

    public void exportPostScript() {
    }

    public void cleanUp() {
    }
}
