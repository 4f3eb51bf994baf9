// Stand-in for the Timber-like logger the app calls as f.a.a_2 (obfuscated names kept).
package f.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Small logger: each call is forwarded to every planted tree; with none planted nothing is logged. */
public class a_2 {

    private static final List<c_2> TREES = new ArrayList<>();

    /** A log destination. */
    public abstract static class c_2 {
        protected abstract void log(int priority, String message, Throwable t);
    }

    /** Debug tree: writes to android.util.Log with the tag "mirror". */
    public static class b_2 extends c_2 {
        private static final String TAG = "mirror";

        @Override
        protected void log(int priority, String message, Throwable t) {
            String text = message;
            if (t != null) {
                text = text + "\n" + Log.getStackTraceString(t);
            }
            Log.println(priority, TAG, text);
        }
    }

    /** Plants a tree. */
    public static void a(c_2 tree) {
        synchronized (TREES) {
            TREES.add(tree);
        }
    }

    /** Error. */
    public static void a(String message, Object... args) {
        dispatch(Log.ERROR, null, message, args);
    }

    /** Error with a throwable. */
    public static void a(Throwable t, String message, Object... args) {
        dispatch(Log.ERROR, t, message, args);
    }

    /** Debug. */
    public static void b(String message, Object... args) {
        dispatch(Log.DEBUG, null, message, args);
    }

    /** Warn. */
    public static void c(String message, Object... args) {
        dispatch(Log.WARN, null, message, args);
    }

    private static void dispatch(int priority, Throwable t, String message, Object... args) {
        List<c_2> trees;
        synchronized (TREES) {
            if (TREES.isEmpty()) {
                return;
            }
            trees = new ArrayList<>(TREES);
        }
        String text = message == null ? "" : message;
        if (args != null && args.length > 0) {
            text = String.format(text, args);
        }
        for (c_2 tree : trees) {
            tree.log(priority, text, t);
        }
    }
}
