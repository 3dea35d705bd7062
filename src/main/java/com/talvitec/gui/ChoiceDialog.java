package com.talvitec.gui;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * A modal Yes/No question with a fixed title.
 */
public class ChoiceDialog {
    private Frame owner;
    private String title;

    public ChoiceDialog(Frame owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    /**
     * Returns true when the user answers Yes.
     */
    public boolean ask(String question) {
        // Closing the dialog without answering gives CLOSED_OPTION, which counts as No.
        return JOptionPane.showConfirmDialog(owner, question, title, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }
}
