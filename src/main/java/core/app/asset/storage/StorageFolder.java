/*
 * Resolves a named subfolder of the shared pictures directory and makes it, with any missing
 * parents, at construction; getPath() returns its path without a trailing separator.
 */
package core.app.asset.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * A named folder in the shared pictures folder, where the gallery finds what is saved there. It is
 * made when missing.
 */
public class StorageFolder {
    private File folder;

    public StorageFolder(String name, Context context) throws IllegalAccessException {
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // An existing folder is taken as it is; only a failed mkdirs() throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalAccessException("Can't create the folder '" + folder + "'.");
        }
    }

    public String getPath() {
        return folder.getPath();
    }
}
