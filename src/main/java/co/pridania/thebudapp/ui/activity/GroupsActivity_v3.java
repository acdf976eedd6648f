/*
 * Runs the main groups screen, a toolbar with a custom menu and search view, a left navigation
 * drawer, a floating add-group button and a first-run invite banner. From onStart to onStop it
 * binds MediaService. It keeps the binder in a field and hands it to the App, so set() can mark
 * the group chosen in the drawer before GroupCallActivity opens. Drawer actions close the drawer
 * first and start their screen 200 ms later. On creation it registers a listener on the app-wide
 * contact manager. When loading finishes, the listener flattens every contact's phone numbers and
 * sends them as a ContactsSync notification. The listener is cleared in onDestroy.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.ContactManager;
import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.manager.MediaServiceBinder;
import co.pridania.thebudapp.model.Contact;
import co.pridania.thebudapp.ui.fragment.DrawerFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.user.User;

import java.util.ArrayList;
import java.util.List;

public class GroupsActivity_v3 extends BaseActivity implements DrawerFragment.OnDrawerListener {
    private FloatingActionButton mFloatingAddGroup;
    private DrawerLayout drawerLayout;
    private DrawerFragment mDrawerFragment;
    private TextView mOrgTextView;
    private View mInvite;
    /**
     * A new connection is created on every onStart, and onStop unbinds that same instance, so each
     * bind has one matching unbind.
     */
    private ServiceConnection mServiceConnection;
    /**
     * This is null until the service connects and again after it disconnects. set() checks it for
     * that reason.
     */
    private MediaServiceBinder mMediaBinder;

    @Override
    protected void onStart() {
        super.onStart();

        // The UI is refreshed for the current connection state before binding, and this repeats
        // every time the activity becomes visible.
        checkConnectionAndSetUI();

        Intent serviceIntent = new Intent(this, MediaService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is also stored on the App, so code outside this activity can reach
                // the same MediaService binder.
                mMediaBinder = (MediaServiceBinder) service;
                ((App) getApplication()).setMediaServiceBinder(mMediaBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mMediaBinder = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running, so binding does not
        // depend on it having been started elsewhere.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }

    /**
     * This does nothing while unbound. A group chosen before the connection arrives is therefore
     * not passed to the service.
     */
    public void set(SdkGroup groupToConnectTo) {
        if (mMediaBinder != null) {
            mMediaBinder.setTopGroup(groupToConnectTo);
        }
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.content);
    }

    @Override
    public void inviteScreen() {
        drawerLayout.closeDrawers();
        // The screen starts 200 ms after closeDrawers is called rather than at once, and the same
        // delay is used by every drawer action.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(GroupsActivity_v3.this, InviteActivity.class));
                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        }, 200L);
    }

    @Override
    public void settingScreen() {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Opened for a result, so onActivityResult can react to a logout request from
                // settings.
                startActivityForResult(new Intent(GroupsActivity_v3.this, SettingsActivity_v3.class), SELECT_SETTINGS);
                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        }, 200L);
    }

    @Override
    public void onUserSelected(final SdkGroup sdkGroup) {
        drawerLayout.closeDrawers();
        // The group is handed to the media service first, then passed to GroupCallActivity as the
        // EXTRA_GROUP parcelable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                set(sdkGroup);
                Intent intent = new Intent(GroupsActivity_v3.this, GroupCallActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("EXTRA_GROUP", sdkGroup);
                intent.putExtras(bundle);
                startActivity(intent);
                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        }, 200L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.groups_activity_v3);

        // The drawer fragment is declared in the layout, so it is looked up by id rather than
        // added in code.
        mDrawerFragment = (DrawerFragment) getFragmentManager().findFragmentById(R.id.frg_drawer);

        // The contact listener is installed early in onCreate and removed again in onDestroy.
        initSyncContacts();

        mFloatingAddGroup = (FloatingActionButton) findViewById(R.id.fab_group_explorer_add);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.group_activity);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        // This view is inflated with no parent and set as the action bar's custom view. Its
        // iv_menu and iv_search buttons are wired below.
        View view = getLayoutInflater().inflate(R.layout.tool_bar_group_activity, null);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(view);
        ab.setDisplayShowTitleEnabled(false);

        mFloatingAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupsActivity_v3.this, GroupEditActivity.class);
                startActivityForResult(intent, NEW_GROUP);

                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        });

        findViewById(R.id.tv_all_chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GroupsActivity_v3.this, GroupExploreActivity.class));
                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The toggle gets no toolbar and its indicator is turned off. It serves only to forward
        // open and close events to the drawer fragment as true or false, while iv_menu opens the
        // drawer.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.open, R.string.closeDrawer) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mDrawerFragment.onDrawerListener(false);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerFragment.onDrawerListener(true);
            }
        };

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        view.findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        view.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GroupsActivity_v3.this, SearchGroupActivity.class));
                ActivityUtils.activityAppearFromRight(GroupsActivity_v3.this);
            }
        });

        mInvite = findViewById(R.id.invite_layout);
        mOrgTextView = (TextView) findViewById(R.id.tv_first_invite);
        // The banner shows only while the preference is set. Pressing next clears the preference
        // before opening the invite screen, so onResume hides the banner afterwards.
        if (App.preferenceManager.shouldInviteFriendsBeShown()) {
            mInvite.setVisibility(View.VISIBLE);
            findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.preferenceManager.setshouldInviteFriendsBeShown(false);
                    inviteScreen();
                }
            });
        }
        initOrg();
    }

    /**
     * Only the current user's first organisation is used. With no user, a null list or an empty
     * list, the text keeps its layout default.
     */
    private void initOrg() {
        User user = App.preferenceManager.getCurrentUser();
        Organization org = null;
        if (user != null && user.getOrganizations() != null && !user.getOrganizations().isEmpty()) {
            org = user.getOrganizations().get(0);
        }

        if (org != null) {
            // For example, an organisation named Green gives the click_next string followed by "
            // Green friends".
            String txt = getString(R.string.click_next) + " " + org.getName() + " friends";
            mOrgTextView.setText(txt);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for SELECT_SETTINGS is acted on. Other request codes, including
        // NEW_GROUP, fall through the switch.
        if ((resultCode == Activity.RESULT_OK)) {
            switch (requestCode) {
                case SELECT_SETTINGS:
                    // The flag defaults to false, so a settings result without EXTRA_LOG_OUT does
                    // not log out.
                    boolean isLogOut = data.getExtras().getBoolean("EXTRA_LOG_OUT", false);
                    if (isLogOut) {
                        logOut();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the invite preference is set, the add-group button is hidden and initOrg runs
        // again to refresh the organisation text. Otherwise the button shows and the banner is
        // hidden.
        if (App.preferenceManager.shouldInviteFriendsBeShown() && mInvite != null) {
            mFloatingAddGroup.setVisibility(View.GONE);
            initOrg();
            mInvite.findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);
        } else {
            mFloatingAddGroup.setVisibility(View.VISIBLE);
            mInvite.findViewById(R.id.invite_layout).setVisibility(View.GONE);
        }
    }

    private void logOut() {
        // Logging out here means sending the ActivationInitialize notification through the facade.
        // Whatever handles it does the rest.
        Utils.getFacade().sendNotification("ActivationInitialize");
    }

    @Override
    protected void onDestroy() {
        // The contact manager is app-wide and outlives this activity. Clearing the listener stops
        // it from holding or calling back into a destroyed activity.
        App.contactManager.setLoadProgressListener(null);
        super.onDestroy();
    }

    private void initSyncContacts() {
        App.contactManager.setLoadProgressListener(new ContactManager.OnContactsLoadProgressListener() {
            @Override
            public void onProgressChanged(Pair<Integer, Integer> currentProgress) {
            }

            @Override
            public void onLoadFinished() {
                List<Contact> contacts = App.contactManager.getContactsList();

                // An empty contact list sends nothing. Contacts with no numbers add nothing to the
                // list.
                if (!contacts.isEmpty()) {
                    List<String> phones = new ArrayList<>(contacts.size());
                    for (Contact contact : contacts) {
                        // For example, contacts with two, zero and one numbers produce three
                        // phones. The initial capacity of contacts.size() is only a sizing hint.
                        if (!contact.getNumbers().isEmpty()) {
                            phones.addAll(contact.getNumbers());
                        }
                    }

                    // The result is sent only if the activity is not already finishing.
                    if (!GroupsActivity_v3.this.isFinishing()) {
                        getFacade().sendNotification("ContactsSync", phones);
                    }
                }
            }
        });
        // The manager is initialised after its listener is set, so the listener is in place before
        // any loading it triggers.
        App.contactManager.initManager(this);
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, Back closes it. Leaving the screen takes a second press.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The app-wide contact manager is finished before the activity finishes.
        App.contactManager.finish();
        super.finish();
    }

    /**
     * These request codes tell the results of the add-group and settings screens apart in
     * onActivityResult.
     */
    private static final int NEW_GROUP = 3684;
    private static final int SELECT_SETTINGS = 3654;

}
