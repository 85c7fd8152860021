package ex.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one extension, and helpers that split
 * a file name at its extension.
 */
public class MyFileFilter extends FileFilter {
    private final String extension;
    private final String description;

    /**
     * The extension is given without the dot, for example "csv", and matches in any case.
     */
    public MyFileFilter(final String extension, final String description) {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(final File f) {
        return f.isDirectory() || extension.equals(getExtension(f));
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * The text after the last dot of the name, in lower case: "Wave.CSV" gives "csv". A name with
     * no dot, or with a dot only at the start or the end (".profile", "wave."), has no extension and
     * gives null.
     */
    public static String getExtension(final File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1).toLowerCase();
        }
        return null;
    }

    /**
     * The name without its extension and the dot before it: "wave.csv" gives "wave". A name that
     * has no extension is returned whole.
     */
    public static String getBaseName(final File f) {
        String name = f.getName();
        return null == getExtension(f) ? name : name.substring(0, name.lastIndexOf('.'));
    }
}
