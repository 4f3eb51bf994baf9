/*
 * Replaces Toast.makeText: ShadowToast's own makeText builds and records the toast, then a
 * TextView holding the same text is set as its view, so code that reads a text toast's view gets
 * one.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: a text toast has its view, as on a device for an app that targets SDK 28.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
