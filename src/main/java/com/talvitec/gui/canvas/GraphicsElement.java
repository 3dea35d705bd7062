package com.talvitec.gui.canvas;

/** STUB: filled by the editor issue. */
public class GraphicsElement {
    public static void disposeAll() {
    }
}
