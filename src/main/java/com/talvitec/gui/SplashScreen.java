/*
 * Builds a borderless start-up window whose content is laid out only when load runs, not in the
 * constructor, so load must run before the window is shown for it to have content and a size.
 */
package com.talvitec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the program starts: the logo, if there is one, above a line of text.
 */
public class SplashScreen extends JWindow {
    private ImageIcon image;
    private String text;

    public SplashScreen(ImageIcon image, String text) {
        this.image = image;
        this.text = text;
    }

    public void load() {
        if (image != null) getContentPane().add(new JLabel(image), BorderLayout.CENTER);
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(label, BorderLayout.SOUTH);
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.gray));
        // pack sizes the window to its labels so the centring below uses the real width and
        // height.
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the screen: on a 1920x1080 screen a 400x300 window lands at (760, 390).
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
