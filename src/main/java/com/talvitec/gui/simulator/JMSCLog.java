package com.talvitec.gui.simulator;

/** STUB: filled by the simulator issue. */
public class JMSCLog {
    public static void close() {
    }
}
