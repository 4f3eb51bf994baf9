package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Before
    public void resetStatics() {
        BaseActivity.prefs = null;
    }

    @Test
    public void startShowsARowPerModule() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("Stoic Wisdom",
                ((TextView) list.getChildAt(0).findViewById(R.id.list_row_title)).getText().toString());
        assertEquals("Download 4 MB",
                ((TextView) list.getChildAt(1).findViewById(R.id.list_row_download)).getText().toString());
    }
}
