/*
 * Lets the user search groups. The toolbar title is the current user's first organization name,
 * and a search action view forwards each change in its query text to the explore fragment. Empty
 * text counts as no filter, and the same filter is not forwarded twice in a row. Collapsing the
 * search view closes the screen, the home arrow acts as back, and finishing plays the
 * close-to-right transition.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.fragment.GroupExploreFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.user.User;

public class GroupExploreActivity extends BaseActivity {

  private GroupExploreFragment groupExplorerFragment;
  /**
   * Last filter forwarded to the fragment; null means no filter.
   */
  private String mSearchTerm;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_explore_activity);
    groupExplorerFragment = (GroupExploreFragment) getFragmentManager().findFragmentById(R.id.frg_explore);
    final Toolbar myToolbar = (Toolbar) findViewById(R.id.search_toolbar);
    myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
    setSupportActionBar(myToolbar);
    ActionBar ab = getSupportActionBar();
    User user = App.preferenceManager.getCurrentUser();
    if (user != null && user.getOrganizations() != null && !user.getOrganizations().isEmpty()) {
      // The title is the first organization's name. It is left unset when the user is null or the
      // organization list is null or empty.
      Organization organization = user.getOrganizations().get(0);
      ab.setTitle(organization.getName());
    }
    ab.setDisplayHomeAsUpEnabled(true);
    setUpBackArrow(ab);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Refreshes the UI for the current network state each time the screen starts.
    checkConnectionAndSetUI();
  }

  @Override
  public View getRootView() {
    return findViewById(R.id.main_content);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.group_explorer_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.search_group);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchItem);
    SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
    theTextArea.setTextColor(ContextCompat.getColor(this, R.color.red_v3));
    // Builds the searchable configuration from this activity's component.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String queryText) {
        // Submitting does nothing extra, because results already follow each change to the text.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Empty text becomes null, so a cleared field matches the no-filter state. Typing "ab"
        // after "a" forwards "ab", but clearing an already empty field forwards nothing.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if (!(mSearchTerm == null && newFilter == null)) {
          if (!(mSearchTerm != null && mSearchTerm.equals(newFilter))) {
            mSearchTerm = newFilter;
            groupExplorerFragment.searchText(newText);
          }
        }
        return true;
      }
    });

    MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Returning false stops the collapse; the filter is reset and the screen closes instead.
        mSearchTerm = null;
        finish();
        return false;
      }
    };
    MenuItemCompat.setOnActionExpandListener(searchItem, expandListener);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home arrow behaves like the back button.
        onBackPressed();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void finish() {
    super.finish();
    ActivityUtils.activityCloseFromRight(this);
  }

}
