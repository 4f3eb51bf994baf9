/*
 * Lets the user pick English or Russian, returns the choice to the caller as the
 * "language_selected" extra with RESULT_OK, and then closes.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import common.ui.activity.util.ActivityStarter;

import timber.log.Timber;

public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_activity);
    }


    public void onSelect(View view) {
        String language = "";
        int id = view.getId();
        if (R.id.btn_en == id) {
            Timber.d("onSelect() id %s", getString(R.string.language_en));
            language = "en";
        } else if (R.id.btn_ru == id) {
            Timber.d("onSelect() id %s", getString(R.string.language_ru));
            language = "ru";
        } else {
            // Any other view opens the error screen with an empty uid, which there skips settings
            // and payments, and no result is set for the caller.
            FinishActivity.openWithUnknownError2(this, "",
                    new IllegalArgumentException("Unrecognized view ID for " +
                            "language."));
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("language_selected", language);
        setResult(RESULT_OK, intent);
        finish();
        ActivityStarter.afterStart(this);

    }

}
