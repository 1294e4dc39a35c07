/*
 * Gives the plain files of one folder as sorted names; listFiles also yields null when the listing
 * fails, and that null is passed on.
 */
package com.jaltato.tenglingcar.utils;

import java.io.File;
import java.util.Arrays;

public class FileUtils {

    /**
     * The names of the files in dir, sorted by name; folders are left out. Null when dir is no
     * folder.
     */
    public static String[] listFileNames(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        // String order is case-sensitive, so upper-case names such as OLD.UFW sort before
        // lower-case ones such as a.ufw.
        Arrays.sort(names);
        return names;
    }
}
