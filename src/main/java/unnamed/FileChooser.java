/*
 * Wraps a Swing file dialog that starts in Main.currentDir, offers only the filters added to it
 * and keeps one current file. The current file is set either by an approved showDialog or by
 * setFile, setFileName or reset. After that, getPath, getFileName, getDirectory, hasFile, canSave
 * and openOutputStream all act on that one file.
 */
package unnamed;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import com.talvitec.gui.Main;

/**
 * A file dialog that remembers the current file.
 */
public class FileChooser {
    private JFileChooser chooser;
    private Component parent;
    private File file;

    public FileChooser(Component parent, String description) {
        this.parent = parent;
        chooser = new JFileChooser(Main.currentDir);
        chooser.setApproveButtonToolTipText(description);
        // With the accept-all filter off, the dialog lists only the filters given to addFilter.
        chooser.setAcceptAllFileFilterUsed(false);
    }

    /** Adds a filter and selects it, so the last one added is selected. */
    public void addFilter(FileFilter filter) {
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
    }

    public JFileChooser getChooser() {
        return chooser;
    }

    /** Shows the dialog; an approved file becomes the current file. */
    public boolean showDialog(String title) {
        chooser.setDialogTitle(title);
        // The dialog type follows the title: a title starting with "Save" gives a save dialog, and
        // any other title gives an open dialog.
        chooser.setDialogType(title.startsWith("Save") ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
        // Cancelling or closing the dialog returns false and leaves the current file as it was.
        if (chooser.showDialog(parent, null) != JFileChooser.APPROVE_OPTION) return false;
        file = chooser.getSelectedFile();
        return true;
    }

    /** Sets the current file; null or "" gives none. */
    public void setFileName(String path) {
        // A null file also clears the dialog's selection, so the next showDialog opens with no
        // name preset.
        file = path == null || path.length() == 0 ? null : new File(path);
        chooser.setSelectedFile(file);
    }

    public void setFile(String directory, String name) {
        setFileName(new File(directory, name).getPath());
    }

    public void reset() {
        setFileName(null);
    }

    public String getPath() {
        return file == null ? null : file.getPath();
    }

    /**
     * This and the methods below read the current file directly, so they need one to be set;
     * getPath is the one that returns null when none is set.
     */
    public String getFileName() {
        return file.getName();
    }

    public String getDirectory() {
        return file.getParent();
    }

    public boolean hasFile() {
        // A file that is set but not yet on disk counts as no file here.
        return file != null && file.exists();
    }

    public boolean fileExists() {
        return hasFile();
    }

    public boolean canSave() {
        return file.canWrite();
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }
}
