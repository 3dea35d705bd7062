package com.talvitec.gui;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * A modal message box with a fixed title.
 */
public class MessageDialog {
    private Frame owner;
    private String title;

    public MessageDialog(Frame owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public void show(String message) {
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message of t followed by end, and prints its stack trace.
     */
    public void report(Throwable t, String end) {
        // The trace goes to stderr before the modal dialog blocks this thread.
        t.printStackTrace();
        // A throwable without a message shows as "null" followed by end.
        show(new StringBuffer().append(t.getMessage()).append(end).toString());
    }
}
