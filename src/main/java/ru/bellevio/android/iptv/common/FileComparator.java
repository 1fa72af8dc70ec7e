/*
 * Sorts the file browser loader's listings. The private constructor leaves INSTANCE as the only
 * comparator, and it keeps no state.
 */
package ru.bellevio.android.iptv.common;

import java.io.File;
import java.util.Comparator;

/**
 * Orders directories before files, then by name ignoring case.
 */
public final class FileComparator implements Comparator<File> {

    public static final FileComparator INSTANCE = new FileComparator();

    private FileComparator() {
    }

    @Override
    public final int compare(File lhs, File rhs) {
        // Mixed kinds decide on kind alone; otherwise names are compared after lower-casing in the
        // default locale, so "b" sorts after "A".
        if (lhs.isDirectory() != rhs.isDirectory()) {
            return (lhs.isDirectory()) ? -1 : 1;
        }
        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
    }
}
