/*
 * A Swing file filter that shows every directory, so the user can move through folders. It also
 * shows every file whose name ends, ignoring case, with one of the listed extensions.
 */
package unnamed;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with one of a comma-separated list of extensions.
 */
public class FileExtensionFilter extends FileFilter {
    private String[] extensions;
    private String description;

    public FileExtensionFilter(String extensions, String description) {
        StringTokenizer tokens = new StringTokenizer(extensions, ",");
        this.extensions = new String[tokens.countTokens()];
        // Each token is trimmed and given a leading dot, so "ps, xta" becomes ".ps" and ".xta".
        for (int i = 0; i < this.extensions.length; i++) this.extensions[i] = "." + tokens.nextToken().trim();
        this.description = description;
    }

    public boolean accept(File file) {
        if (file.isDirectory()) return true;
        for (int i = 0; i < extensions.length; i++) {
            if (FileNameUtil.hasExtension(file.getName(), extensions[i])) return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
