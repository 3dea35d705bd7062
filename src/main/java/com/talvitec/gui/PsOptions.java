package com.talvitec.gui;

/**
 * Options of the PostScript export.
 */
public class PsOptions {
    /** Print in colour (--psColors on); otherwise in shades of grey. */
    public boolean colors = false;
}
