/*
 * Settings screen that loads the stored current user into editable fields (display name, avatar,
 * organization, notification settings) and sends one update request when the check menu item is
 * tapped. onViewCreated builds and registers a SettingsMediator, fills the fields through
 * initNameAndPicture and wires the click handlers. The organization and notification screens
 * report back through onActivityResult into selectedOrganization and mNewSeeting, and the host
 * calls setImage after an image pick. update compares these pending values against the mUser
 * snapshot and either just finishes or posts "SettingsUpdateUserRequest". The host activity must
 * implement IPickImageCallback and IBaseMediatorSupport, because both casts are unchecked.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ISettingsMediator;
import co.pridania.thebudapp.api.mediators.core.CoreProgressMediator;
import co.pridania.thebudapp.api.mediators.ui.SettingsMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.activity.NotificationSettingsActivity;
import co.pridania.thebudapp.ui.activity.OrganizationActivity;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.interfaces.IPickImageCallback;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.ui.utils.CircleTransform;
import co.pridania.thebudapp.util.NetworkOperationsHelper;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserSettings;
import com.google.common.base.Strings;
import com.rey.material.widget.EditText;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Arrays;

public class SettingsFragment_v3 extends BaseFragment
{

    protected static final String EMPTY_NAME = "EMPTY_NAME";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * child screen returned.
     */
    public static final int SELECT_ORGANIZATION = 1119;
    public static final int SELECT_NOTIFICATION_SETTINGS = 1120;

    protected IPickImageCallback mPickImageCallback;

    /**
     * Both are set only by setImage; a non-empty mImagePath counts as a change and is attached to
     * the outgoing user in setUserPicture.
     */
    protected CropSpec mCropSpec;
    protected String mImagePath;
    private SettingsMediator mMediator;
    private final int IMAGE_LIMIT = 3 * 1024 * 1024;

    private EditText mUserName;
    private TextView mEditPhoto;
    private TextView mAppVersion;
    /**
     * Snapshot of the user taken in initNameAndPicture; isAnythingChanged compares the current
     * field values against it.
     */
    private User mUser;
    private CircleImageView mCircleImageView;
    /**
     * Stays false until setUIAccordingToNetworkState reports a connection, so the check item
     * starts disabled.
     */
    private boolean isNetworkAvailable;
    private TextView mUserSchool;
    /**
     * Starts as the user's first organization and is replaced by the organization picker's result.
     */
    private Organization selectedOrganization;
    /**
     * Null until the notification settings screen returns RESULT_OK; once set, it takes precedence
     * over mUser.getSettings() both when reopening that screen and when saving.
     */
    private UserSettings mNewSeeting;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement IPickImageCallback fails here with a ClassCastException.
        mPickImageCallback = (IPickImageCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called, so the
        // check item would not appear.
        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_fragment_v3, container, false);
        mUserName = (EditText)view.findViewById(R.id.textfield_et_label_name);
        mEditPhoto = (TextView)view.findViewById(R.id.edit_photo);
        mAppVersion = (TextView)view.findViewById(R.id.app_version);
        mCircleImageView = (CircleImageView)view.findViewById(R.id.ci_profile_image);
        mUserSchool = (TextView)view.findViewById(R.id.textfield_et_label_school);
        Toolbar myToolbar = (Toolbar)view.findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.red_v3));
        ((AppCompatActivity)getActivity()).setSupportActionBar(myToolbar);
        
        // The toolbar has just become the support action bar, so it is normally non-null; its
        // title is the stored user's name, or the generic settings title when no user is stored.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        User user = App.preferenceManager.getCurrentUser();
        if (ab != null)
        {
            if (user != null)
            {
                ab.setTitle(user.getDisplayName());
            } else
            {
                ab.setTitle(getString(R.string.settings));
            }
            // The up arrow is delivered as android.R.id.home, which onOptionsItemSelected handles
            // by finishing without saving.
            ab.setDisplayHomeAsUpEnabled(true);
        }
        
        return view; 
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mUserName != null)
        {
            // Keeps the name field from holding focus when the screen comes back to the
            // foreground.
            mUserName.clearFocus();
        }
    }

    @Override
    public void onDestroy()
    {
        getFacade().removeMediator(ISettingsMediator.NAME);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // The anonymous subclass also hides the mediator's notification after a successful action.
        mMediator = new SettingsMediator(ISettingsMediator.NAME, getActivity(), view,
                                         (IBaseMediatorSupport)getActivity())
        {
            @Override
            public void actionDoneOk()
            {
                super.actionDoneOk();
                SettingsFragment_v3.this.mMediator.hideNotification();
            }
        };
        // The mediator is registered here and again in every onStart, and removed by name in
        // onStop and onDestroy.
        getFacade().registerMediator(mMediator);
        // initNameAndPicture dereferences the user, so a current user must already be stored when
        // this view is created.
        initNameAndPicture(App.preferenceManager.getCurrentUser());

        mEditPhoto.setOnClickListener(pickImageListener);
        mCircleImageView.setOnClickListener(pickImageListener);
        
        
        // every fifth tap on the toolbar sends an issue report
        view.findViewById(R.id.my_toolbar).setOnClickListener(new View.OnClickListener()
        {
            private int mClicksCount = 0;
            @Override
            public void onClick(View v)
            {
                mClicksCount++;
                // The modulo keeps the counter between 0 and 4. For example, taps one to four
                // leave it at 4, and the fifth tap gives 5 % 5 = 0, which triggers the report and
                // restarts the count.
                mClicksCount %= 5;
                if (mClicksCount == 0)
                {
                    Utils.sendEmailIssueReport(getActivity());
                }
            }
        });
        
        view.findViewById(R.id.textfield_et_label_school).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                // Passes the current choice so the picker can show it; the picker's choice comes
                // back under SELECT_ORGANIZATION.
                if (selectedOrganization != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("EXTRA_ORGANIZATION", selectedOrganization);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, SELECT_ORGANIZATION);
                ActivityUtils.activityAppearFromRight(getActivity());
            }
        });
        
        view.findViewById(R.id.tv_log_out).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle("Log  Out").setMessage("Are you sure want to log out?")
                .setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posts "ActivationInitialize" to the facade, then finishAffinity closes
                        // this task's activities before the registration screen is started.
                        getFacade().sendNotification("ActivationInitialize");
                        ActivityCompat.finishAffinity(getActivity());
                        Intent intent = new Intent(getActivity(), RegisterActivity_v3.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", null).show();
            }
               
        });
        
        
        view.findViewById(R.id.tv_notification_settings).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                Bundle bundle = new Bundle();
                // Sends the pending edits if there are any, otherwise the stored settings, so
                // reopening the screen shows the last choice.
                if (mNewSeeting != null) {
                    bundle.putParcelable("EXTRA_SETTINGS", mNewSeeting);
                } else {
                    bundle.putParcelable("EXTRA_SETTINGS", mUser.getSettings());
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, SELECT_NOTIFICATION_SETTINGS);
                ActivityUtils.activityAppearFromRight(getActivity());
            }
        });
        
        view.findViewById(R.id.bt_feedback).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens a chooser of email apps with the feedback subject filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FeedBack");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        
        initVersionData();
    }

    private View.OnClickListener pickImageListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // The host picks the image and then calls setImage with the file path and crop.
            mPickImageCallback.pickImage();
        }
    };

    public void setImage(String path, CropSpec spec)
    {
        // File.length() returns 0 for a missing file, so this log line does not fail on a bad
        // path.
        Utils.TRACE_LOGGER.d("avatar image original size = " + new File(path).length() + " bytes");
        mImagePath = path;
        mCropSpec = spec;
        Picasso.with(getActivity()).load("file://" + path).into(mCircleImageView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem checkMenu = menu.findItem(R.id.menu_check);
        // Re-evaluated each time setUIAccordingToNetworkState invalidates the menu.
        checkMenu.setEnabled(isNetworkAvailable);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.check_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getFacade().registerMediator(mMediator);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getFacade().removeMediator(ISettingsMediator.NAME);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // Leaves the screen, discarding any unsaved edits.
                getActivity().finish(); 
                break;

            case R.id.menu_check:
                update();
                break;
            
        }
        return super.onOptionsItemSelected(item);
    }

    private void update() 
    {
        // If nothing differs from the snapshot, the screen closes without contacting the server.
        if (!isAnythingChanged()) 
        {
            getActivity().finish();
        } else {

            String userName = mUserName.getText().toString().trim();
            // The name is trimmed before validation, so a name of only spaces is reported as empty
            // and not as invalid.
            if (!isUserNameValid(userName)) {
                if (TextUtils.isEmpty(userName)) {
                    showUserNameEmptyDialog();
                } else {
                    showUserNameInvalidDialog();
                }
            } else {
                // sending update Request
                final User currentUser = new User(App.preferenceManager.getCurrentUser());
                // The copy comes from the stored user, and its name, organization list and picture
                // are then overwritten. Arrays.asList turns the selection into a one-element list,
                // so any other organizations are dropped.
                currentUser.setDisplayName(userName);
                currentUser.setOrganizations(Arrays.asList(selectedOrganization));
                setUserPicture(currentUser);
                // Settings are replaced only if the notification screen returned new ones.
                if (mNewSeeting != null) {
                    currentUser.setSettings(mNewSeeting);
                }
                // The runnable, which sends the request and forces the progress display, goes
                // through NetworkOperationsHelper with the top-level mediator as its progress
                // mediator.
                NetworkOperationsHelper.executeCheckingNetwork(new Runnable() {
                    @Override
                    public void run() {
                        mMediator.sendNotification("SettingsUpdateUserRequest", currentUser);
                        mMediator.actionInProgressForceDisplay();
                    }
                }, (CoreProgressMediator)(getFacade().retrieveMediator("TopLevelMediator")), false);
            }
        }
    }

    public boolean isAnythingChanged() 
    {
        // True if any one of these holds: the untrimmed text differs, the selection differs from
        // the snapshot's first organization, an image was picked, or returned settings differ. For
        // example, "Ann " against a stored "Ann" counts as a change, and update then saves "Ann".
        return !mUser.getDisplayName().equals(getDisplay()) 
                || !(mUser.getOrganizations().get(0).equals(selectedOrganization)) 
                        || !TextUtils.isEmpty(mImagePath) 
                || (mNewSeeting != null && !mNewSeeting.equals(mUser.getSettings()));
    }

    private String getDisplay() 
    {
        return mUserName.getText().toString();
    }

    protected void setUserPicture(User user) 
    {
        // Only a picked image is sent; the crop's edge length and top-left point are added when
        // the picker supplied a CropSpec.
        if (mImagePath != null) {
            Utils.TRACE_LOGGER.d("avatar image original size = " + new File(mImagePath).length() + " bytes");

            UpdateUserPicture picture = new UpdateUserPicture(mImagePath);
            if (mCropSpec != null) {
                picture.setPictureCropEdgeLength(mCropSpec.sideLength);
                picture.setPictureCropTopLeftPoint(mCropSpec.topLeftEdge);
            }
            user.setPicture(picture);
        }
    }

    @Override
    public void showDialog(DialogFragment dialogFragment, String dialogTag) {
        // The dialog is shown on this fragment's own fragment manager under the given tag.
        dialogFragment.show(getFragmentManager(), dialogTag);
    }

    protected void showUserNameInvalidDialog() {
        // The mediator shows the error registered for this error type key.
        mMediator.handleSpecialError("SdkUserNameIsNotValidErrorType");
    }
    
    protected void showUserNameEmptyDialog() {
        BudAlertDialog myAlertDialog = BudAlertDialog.newErrorInstance(R.string.empty_user_name_error_message);
        showDialog(myAlertDialog, EMPTY_NAME);
    }

    protected boolean isUserNameValid(String userName) {
        IConfigurationsProxy configurationsProxy = getConfigurationsProxy();
        // A name is valid when it is non-empty and no longer than the configured maximum. With a
        // maximum of 20, a 20-character name passes (20 >= 20) and a 21-character name fails.
        return !(Strings.isNullOrEmpty(userName) || !(configurationsProxy.getUserDisplayNameMaxLength() >= userName.length()));
    }

    protected void initNameAndPicture(User user) {
        mUser = user;
        mUserName.setText(user.getDisplayName());
        // The school label and the selected organization are filled only when the user has at
        // least one organization.
        if (user.getOrganizations() != null && !user.getOrganizations().isEmpty()) {
            // When the user has no organizations, selectedOrganization stays null and the school
            // label keeps its layout text.
            selectedOrganization = mUser.getOrganizations().get(0);
            mUserSchool.setText(user.getOrganizations().get(0).getName());
        }
        // Places the cursor at the end of the loaded name.
        mUserName.setSelection(user.getDisplayName().length());
        Picture picture = user.getPicture();
        if (picture != null) {
            // The default avatar shows while loading and CircleTransform makes the result round;
            // without a picture the image view keeps its layout image.
            Picasso.with(getActivity()).load(picture.getUrlString()).placeholder(R.drawable.default_user_avatar).transform(new CircleTransform()).into(mCircleImageView);
        }
    }

    public void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again and read the new flag.
        getActivity().invalidateOptionsMenu();
    }

    private void initVersionData() {
        // Fills the version_data_unformatted string with a fixed version string and a fixed
        // number.
        String versionDataText = getString(R.string.version_data_unformatted, "1.3.26", 336);
        mAppVersion.setText(versionDataText);
    }   
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as RESULT_CANCELED after pressing back, leaves the pending
        // values unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_ORGANIZATION) {
                Bundle extras = data.getExtras();
                selectedOrganization = extras.getParcelable("EXTRA_ORGANIZATION");
                // The label is updated right away, but the choice is saved only when update sends
                // the request.
                mUserSchool.setText(selectedOrganization.getName());
            } else if (requestCode == SELECT_NOTIFICATION_SETTINGS) {
                Bundle extras = data.getExtras();
                // Held until update, where isAnythingChanged compares it against the snapshot's
                // settings.
                mNewSeeting = extras.getParcelable("EXTRA_SETTINGS");
            }
        }
    }
    
}
