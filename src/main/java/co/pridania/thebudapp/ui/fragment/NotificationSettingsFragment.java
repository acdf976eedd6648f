/*
 * Shows a screen of seven switches that edit the notification preferences in a UserSettings object
 * passed in through the host activity's intent under "EXTRA_SETTINGS". onViewCreated reads that
 * object, and initNotification copies its flags onto the switches before attaching one shared
 * listener. That listener writes each toggle straight back into the same object. The check menu
 * item returns the edited object to the caller as a RESULT_OK result and finishes the activity,
 * while the up arrow finishes without setting a result here.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import co.pridania.thebudapp.R;

import com.belravan.client.sdk.dataobjects.user.UserSettings;

public class NotificationSettingsFragment extends BaseFragment {

    private View mViewContactJoin;
    private View mViewContactCreate;
    private View mViewUserJoin;
    private View mViewUserInvite;
    private View mViewIJoin;
    private View mViewICreate;
    private View mViewConsolidateNotification;
    private Switch mSwitchContactJoin;
    private Switch mSwitchContactCreate;
    private Switch mSwitchUserJoin;
    private Switch mSwitchUserInvite;
    private Switch mSwitchIJoin;
    private Switch mSwitchICreate;
    private Switch mConsolidateNotification;
    /**
     * Shared by the switch listener and update(). It stays null when the activity intent carries
     * no extras; then no listeners are attached, and update() returns a result that holds no
     * settings.
     */
    private UserSettings mUserSettings;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment's check item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_settings_fragment, container, false);
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.red_v3));
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(getString(R.string.notification_settings));
        // The up arrow reports android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        ab.setDisplayHomeAsUpEnabled(true);

        mViewContactJoin = view.findViewById(R.id.ly_my_contact_join);
        mViewContactCreate = view.findViewById(R.id.ly_my_contact_create);
        mViewUserJoin = view.findViewById(R.id.ln_my_user_join);
        mViewUserInvite = view.findViewById(R.id.ly_my_user_invite);
        mViewIJoin = view.findViewById(R.id.ly_my_i_join);
        mViewICreate = view.findViewById(R.id.ly_my_i_create);
        mViewConsolidateNotification = view.findViewById(R.id.ly_consolidate_notification);
        mSwitchContactJoin = (Switch) view.findViewById(R.id.sw_my_contact_join);
        mSwitchContactCreate = (Switch) view.findViewById(R.id.sw_my_contact_create);
        mSwitchUserJoin = (Switch) view.findViewById(R.id.sw_my_user_join);
        mSwitchUserInvite = (Switch) view.findViewById(R.id.sw_my_user_invite);
        mSwitchIJoin = (Switch) view.findViewById(R.id.sw_my_i_join);
        mSwitchICreate = (Switch) view.findViewById(R.id.sw_my_i_create);
        mConsolidateNotification = (Switch) view.findViewById(R.id.sw_consolidate_notification);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Settings come from the host activity's intent, not from fragment arguments, so any
        // activity that hosts this fragment must put them there.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            mUserSettings = bundle.getParcelable("EXTRA_SETTINGS");
            // This runs after onCreateView, so every switch field is already bound when
            // initNotification reads them.
            initNotification();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without calling setResult here, so toggles made on this screen are not
                // handed back to the caller.
                getActivity().finish();
                break;
            case R.id.menu_check:
                // update() finishes the activity itself. Both handled cases still fall through to
                // super, and its return value is what this method returns.
                update();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void update() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The same object the switches edited is parceled back under the key it arrived with, so
        // the caller receives every toggle made since the screen opened.
        bundle.putParcelable("EXTRA_SETTINGS", mUserSettings);
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Routes by view id. Each switch id maps to exactly one setter on the shared
            // UserSettings, and any other id is ignored.
            switch (buttonView.getId()) {
                case R.id.sw_my_contact_join:
                    mUserSettings.setNotifyMeWhenContactJoinsPublicGroup(isChecked);
                    break;
                case R.id.sw_my_contact_create:
                    mUserSettings.setNotifyMeWhenContactCreatesPublicGroup(isChecked);
                    break;
                case R.id.sw_my_user_join:
                    mUserSettings.setNotifyMeWhenUserJoinsAGroupICreated(isChecked);
                    break;
                case R.id.sw_my_user_invite:
                    mUserSettings.setNotifyMeWhenUserIInvitedJoinsBud(isChecked);
                    break;
                case R.id.sw_my_i_join:
                    mUserSettings.setNotifyOthersWhenIJoinAPublicGroup(isChecked);
                    break;
                case R.id.sw_my_i_create:
                    mUserSettings.setNotifyOthersWhenICreateAPublicGroup(isChecked);
                    break;
                case R.id.sw_consolidate_notification:
                    mUserSettings.setConsolidateGroupNotifications(isChecked);
                    break;
            }
        }
    } ;

    private void initNotification() {
        // Switches are set before the listener is attached, so loading the stored values does not
        // fire onCheckedChanged and write them back.
        mSwitchContactJoin.setChecked(mUserSettings.isNotifyMeWhenContactJoinsPublicGroup());
        mSwitchContactCreate.setChecked(mUserSettings.isNotifyMeWhenContactCreatesPublicGroup());
        mSwitchUserJoin.setChecked(mUserSettings.isNotifyMeWhenUserJoinsAGroupICreated());
        mSwitchUserInvite.setChecked(mUserSettings.isNotifyMeWhenUserIInvitedJoinsBud());
        mSwitchIJoin.setChecked(mUserSettings.isNotifyOthersWhenIJoinAPublicGroup());
        mSwitchICreate.setChecked(mUserSettings.isNotifyOthersWhenICreateAPublicGroup());
        mConsolidateNotification.setChecked(mUserSettings.isConsolidateGroupNotifications());

        // All switches share one listener instance, which tells them apart by view id.
        mSwitchContactJoin.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchContactCreate.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchUserJoin.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchUserInvite.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchIJoin.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchICreate.setOnCheckedChangeListener(checkedChangeListener);
        mSwitchICreate.setOnCheckedChangeListener(checkedChangeListener);
        mConsolidateNotification.setOnCheckedChangeListener(checkedChangeListener);
    }

}
