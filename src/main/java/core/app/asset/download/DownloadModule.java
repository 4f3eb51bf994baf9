/*
 * Keeps one module's download list: add() turns a season and extension into a file name and maps
 * it to one URL per configured server, in insertion order. Subclasses supply the folder and do the
 * fetching in load(). saveFile() writes each stream into that folder, and isLoaded() and delete()
 * check or remove the same names under getPath(). The loading flag is only stored here, for
 * callers to set and read.
 */
package core.app.asset.download;

import android.content.Context;
import android.content.res.Resources;

import fun.ralrovex.quotes.wallpapers.quality.mirror.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module of files to download. Each file is saved under its name in getPath() and may be fetched
 * from any of its URL variants, one per server of the "asset_servers" setting.
 */
public abstract class DownloadModule {
    private String uid;
    /**
     * Keyed by file name, so adding the same season and extension again replaces the earlier URLs.
     */
    private Map<String, String[]> sources = new LinkedHashMap<>();
    private boolean loading;

    public DownloadModule(String uid) {
        this.uid = uid;
    }

    /**
     * The name a season's file is saved under: uid "x", season "sp" and ext "jpg" give "x_sp.jpg".
     */
    public static String getFileName(String uid, String season, String ext) {
        return uid + "_" + season + "." + ext;
    }

    public void add(Context context, String season, String ext) {
        String name = getFileName(uid, season, ext);
        Resources res = context.getResources();
        String[] servers = res.getStringArray(
                res.getIdentifier("asset_servers", "array", context.getPackageName()));
        String[] variants = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            // Server "s" and file "x_sp.jpg" give "s/x_sp.jpg".
            variants[i] = servers[i] + "/" + name;
        }
        sources.put(name, variants);
    }

    public String getUid() {
        return uid;
    }

    /** File name to its URL variants, in the order they were added. */
    public Map<String, String[]> getSources() {
        // This is the live map, so changes made by a caller change the module.
        return sources;
    }

    public int getSourceCount() {
        int count = 0;
        for (String[] variants : sources.values()) {
            // Counts URLs, not files: two files on three servers give 6.
            count += variants.length;
        }
        return count;
    }

    public int getFileCount() {
        return sources.size();
    }

    /** Copies the stream into the module's folder and closes it. A partly written file is removed. */
    public void saveFile(InputStream input, String name) throws IOException {
        File file = new File(getPath() + name);
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ex) {
            // Removing the partial file keeps isLoaded() from counting it; the exception still
            // reaches the caller.
            file.delete();
            throw ex;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /** True when every file of the module is in its folder. */
    public boolean isLoaded() {
        for (String name : sources.keySet()) {
            // A module with no files counts as loaded.
            if (!new File(getPath() + name).isFile()) {
                return false;
            }
        }
        return true;
    }

    public void delete() {
        for (String name : sources.keySet()) {
            new File(getPath() + name).delete();
        }
    }

    public abstract void load(Context context, ImageUtils.Callback onAfterEvent, ImageUtils.Callback onFailureEvent);

    /** The folder of the files, ending with a separator. */
    public abstract String getPath();

    /** The module's size in MB. */
    public abstract int getSize();
}
