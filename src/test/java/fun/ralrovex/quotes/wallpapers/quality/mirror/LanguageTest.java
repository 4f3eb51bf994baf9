/*
 * Checks the language picker on both paths into it: ListActivity starting it on a first start with
 * no language saved, and the Language button above the list once one is saved. pick() runs a
 * separate LanguageActivity with the intent ListActivity sent, taps a button and returns its
 * result. The test then feeds that result back through receiveResult, as the system would.
 * Choosing a different language recreates ListActivity, so the controller then holds a new
 * instance; choosing the current one keeps the same instance.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void firstStart() {
        // Every test starts with no language saved, which is what makes ListActivity open the
        // picker in the first test.
        TestData.reset();
    }

    @Test
    public void firstStartOpensThePickerAndRussianRebuildsTheList() {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LanguageActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is started for result with request code 1; receiveResult below answers that
        // start.
        assertEquals(1, picker.requestCode);

        Intent result = pick(picker.intent, R.id.btn_ru);
        // Delivers the picker's answer to the list, as the system would after the picker finishes.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, result);
        TestData.settle(500);

        // A new instance shows that switching to Russian recreated the activity, so the title is
        // read from controller.get() and not from the old list.
        assertNotSame(list, controller.get());
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(TestData.context())
                .getString("language_selected", ""));
        assertEquals("Мудрость стоиков", title(controller.get()));
    }

    @Test
    public void pickingTheLanguageInForceChangesNothing() {
        // With English already saved, nothing is started at launch.
        TestData.chooseLanguage("en");
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        assertNull(shadowOf(list).getNextStartedActivity());

        // The Language button is found by position, as the first child of the list's parent, so a
        // change in layout order breaks this lookup.
        TextView languageButton = (TextView) ((ViewGroup) list.findViewById(R.id.list).getParent()).getChildAt(0);
        assertEquals("Language", languageButton.getText().toString());
        languageButton.performClick();
        IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LanguageActivity.class.getName(), picker.intent.getComponent().getClassName());

        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, pick(picker.intent, R.id.btn_en));
        TestData.settle(500);
        // Picking the language already in force keeps the same instance: no rebuild.
        assertSame(list, controller.get());
        assertEquals("Stoic Wisdom", title(list));
    }

    @Test
    public void anUnknownViewOpensTheErrorScreen() {
        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // A plain View is none of the picker's buttons, so onSelect treats it as unknown.
        picker.onSelect(new View(picker));

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), next.getComponent().getClassName());
        // The picker answers its caller with a cancel while opening the error screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /** Taps the button in the picker and returns what it hands back. */
    private static Intent pick(Intent intent, int button) {
        // Built with the very intent ListActivity sent, so it sees the same extras.
        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        picker.findViewById(button).performClick();
        // A known button always answers RESULT_OK; the chosen language travels in the result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static String title(ListActivity activity) {
        // The first row's title is what the tests use to tell which language the list is in.
        View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
        return ((TextView) row.findViewById(R.id.list_row_title)).getText().toString();
    }
}
