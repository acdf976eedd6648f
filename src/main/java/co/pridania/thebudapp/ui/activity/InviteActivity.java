/*
 * Shows the invite contacts screen with a red-titled toolbar and an up arrow, and plays a
 * close-from-right transition whenever the screen finishes.
 */
package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

public class InviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.search_toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
        setSupportActionBar(myToolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.invite_contacts);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        setUpBackArrow(ab);
    }

    @Override
    public void finish() {
        // The transition runs after super.finish, so every exit path that calls finish gets it.
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
