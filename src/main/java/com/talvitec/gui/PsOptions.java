package com.talvitec.gui;

/**
 * Options of the PostScript export.
 */
public class PsOptions {
    /** Print in colour; otherwise in shades of grey. */
    public boolean colors = true;
}
