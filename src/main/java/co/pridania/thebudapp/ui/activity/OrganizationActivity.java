/*
 * Lets the user pick an organization from a list that can be searched. OrganizationFragment does
 * the loading, filtering, picking and returning of the result, while this activity only wires the
 * toolbar, the search field and the check button to it. The search field passes a filter only when
 * the filter really changes.
 */
package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.fragment.OrganizationFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

/**
 * Picks the user's organization: OrganizationFragment lists and searches them, the search field
 * filters the list, and the check returns RESULT_OK with the pick under "EXTRA_ORGANIZATION".
 */
public class OrganizationActivity extends BaseActivity {

    private OrganizationFragment mOrganizationFragment;
    private String mSearchTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_activity);
        mOrganizationFragment = (OrganizationFragment) getFragmentManager().findFragmentById(R.id.frg_organization);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.select_school);
        ab.setDisplayHomeAsUpEnabled(true);
        setUpBackArrow(ab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkConnectionAndSetUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        getMenuInflater().inflate(R.menu.check_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, since filtering already follows each change of
                // text.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a real change of the filter reaches the fragment; a cleared field reloads
                // the whole list there.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // For example, typing "a" passes "a", and clearing the field turns the filter to
                // null, which differs, so the fragment gets the empty text.
                if (!TextUtils.equals(mSearchTerm, newFilter)) {
                    mSearchTerm = newFilter;
                    mOrganizationFragment.searchText(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_check:
                // The fragment sets the result and finishes this screen.
                mOrganizationFragment.check();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one the fragment triggers, uses the closing animation.
        ActivityUtils.activityCloseFromRight(this);
    }
}
