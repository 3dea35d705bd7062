package com.talvitec.gui.canvas;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * STUB (contract): filled by the editor issue.
 * Draws one template (its locations, transitions and nails, as GraphicsElements) at a zoom
 * factor. The editor's canvas builds on it; the simulator shows one per instance.
 */
public class TemplateView extends JComponent {
    public TemplateView() {
    }

    public void setTemplate(Element template) {
    }

    public Element getTemplate() {
        return null;
    }

    public void setZoom(float zoom) {
    }

    public float getZoom() {
        return 1f;
    }

    /** Marks the location with this id as the current one (simulator); null marks none. */
    public void setMarked(String locationId) {
    }
}
