package c.a.a.d;

import android.content.Context;

import core.app.asset.download.DownloadModule;

import fun.ralrovex.quotes.wallpapers.quality.mirror.ImageUtils;

import java.util.ArrayList;

/**
 * The list of download modules, looked up by uid.
 */
public class a_2 {
    private Context context;
    private ArrayList<DownloadModule> modules = new ArrayList<>();

    public a_2(Context context) {
        this.context = context;
    }

    public void a(DownloadModule module) {
        modules.add(module);
    }

    public int a() {
        return modules.size();
    }

    /** The first module, or null. */
    public DownloadModule b() {
        return modules.isEmpty() ? null : modules.get(0);
    }

    /** The module with this uid, or null. */
    public DownloadModule a(String uid) {
        for (DownloadModule module : modules) {
            if (module.getUid().equals(uid)) {
                return module;
            }
        }
        return null;
    }

    /** Whether the module's files are there. */
    public boolean b(String uid) {
        return a(uid).isLoaded();
    }

    /** Whether the module is downloading. */
    public boolean c(String uid) {
        return a(uid).isLoading();
    }

    /** Starts downloading the module. */
    public void a(String uid, ImageUtils.Callback onSuccess, ImageUtils.Callback onFailure) {
        a(uid).load(context, onSuccess, onFailure);
    }
}
