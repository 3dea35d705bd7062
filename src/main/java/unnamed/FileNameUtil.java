package unnamed;

public final class FileNameUtil {
    private FileNameUtil() {
    }

    /**
     * True when name ends with extension (such as ".xta"), ignoring case.
     */
    public static boolean hasExtension(String name, String extension) {
        // A null name gives false. The extension must not be null.
        return name != null && name.toLowerCase().endsWith(extension.toLowerCase());
    }
}
