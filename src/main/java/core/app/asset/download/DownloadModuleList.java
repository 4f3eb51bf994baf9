/*
 * Holds modules in insertion order and finds one by uid with a linear scan. The uid methods
 * forward to that module, and load() passes along the context given at construction.
 */
package core.app.asset.download;

import android.content.Context;

import fun.ralrovex.quotes.wallpapers.quality.mirror.ImageUtils;

import java.util.ArrayList;

/**
 * The list of download modules, looked up by uid.
 */
public class DownloadModuleList {
    private Context context;
    private ArrayList<DownloadModule> modules = new ArrayList<>();

    public DownloadModuleList(Context context) {
        this.context = context;
    }

    public void add(DownloadModule module) {
        modules.add(module);
    }

    public int size() {
        return modules.size();
    }

    /** The first module, or null. */
    public DownloadModule getFirst() {
        return modules.isEmpty() ? null : modules.get(0);
    }

    /** The module with this uid, or null. */
    public DownloadModule get(String uid) {
        for (DownloadModule module : modules) {
            // The first match wins when two modules share a uid.
            if (module.getUid().equals(uid)) {
                return module;
            }
        }
        return null;
    }

    /** Whether the module's files are there. */
    public boolean isLoaded(String uid) {
        // An unknown uid makes get() return null, so this method, isLoading() and load() throw
        // NullPointerException.
        return get(uid).isLoaded();
    }

    /** Whether the module is downloading. */
    public boolean isLoading(String uid) {
        return get(uid).isLoading();
    }

    /** Starts downloading the module. */
    public void load(String uid, ImageUtils.Callback onSuccess, ImageUtils.Callback onFailure) {
        get(uid).load(context, onSuccess, onFailure);
    }
}
