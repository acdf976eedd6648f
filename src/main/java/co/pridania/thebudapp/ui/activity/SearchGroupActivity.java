package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.fragment.SearchGroupFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

/**
 * Searches the user's own groups: the search field opens with the screen, each change of its text
 * goes to SearchGroupFragment, and closing the field closes the screen.
 */
public class SearchGroupActivity extends BaseActivity {

    private SearchGroupFragment mSearchGroupFragment;
    private String mSearchTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_group_activity);
        mSearchGroupFragment = (SearchGroupFragment) getFragmentManager().findFragmentById(R.id.frg_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.search_groups);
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
        getMenuInflater().inflate(R.menu.group_explorer_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_group);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The fragment hears only real changes of the filter; a cleared field counts as no
                // filter.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                if (!TextUtils.equals(mSearchTerm, newFilter)) {
                    mSearchTerm = newFilter;
                    mSearchGroupFragment.searchText(newText);
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                mSearchTerm = null;
                finish();
                return false;
            }
        });
        MenuItemCompat.expandActionView(searchItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
