package com.talvitec.gui.simulator;

import javax.swing.DefaultListModel;

/**
 * The simulator's trace: the descriptions of the steps taken since the last reset, in order.
 * The trace list shows this model.
 */
public class JMSCLog {
    public static final DefaultListModel trace = new DefaultListModel();

    public static void close() {
        // Empties the trace, and every list showing this model empties with it.
        trace.removeAllElements();
    }
}
