package unnamed;

import java.awt.Component;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** STUB: filled by the documents issue. */
public class FileChooser {
    private JFileChooser chooser = new JFileChooser();

    public FileChooser(Component parent, String description) {
    }

    public void addFilter(FileFilter filter) {
    }

    public JFileChooser getChooser() {
        return chooser;
    }

    public boolean showDialog(String title) {
        return false;
    }

    public void setFileName(String path) {
    }

    public void setFile(String directory, String name) {
    }

    public void reset() {
    }

    public String getPath() {
        return null;
    }

    public String getFileName() {
        return null;
    }

    public String getDirectory() {
        return null;
    }

    public boolean hasFile() {
        return false;
    }

    public boolean fileExists() {
        return false;
    }

    public boolean canSave() {
        return false;
    }

    public OutputStream openOutputStream() throws IOException {
        throw new IOException("not implemented");
    }
}
