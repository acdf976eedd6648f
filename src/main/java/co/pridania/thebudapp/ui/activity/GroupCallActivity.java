/*
 * Hosts a group call and its chat on one screen, keeping a header (group name, edit label, back
 * button, floating call button) in step with the call and the network. The group comes from the
 * launching intent, either as a full SdkGroup or as an id whose details a mediator fetches and
 * hands back through renderGroup. Both fragments report back through the listener methods here:
 * call state goes into a static field that drives the call button and header. Network and chat
 * availability enable or grey out that button. Leaving or destroying the screen ends any call that
 * is not DISCONNECTED and resets the stored top group.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.JoinGroupListener;
import co.pridania.thebudapp.api.mediators.ui.GroupDetailsMediator;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.utils.MediaUtils;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.dialog.ErrorMessageDialog;
import co.pridania.thebudapp.ui.fragment.GroupCallFragment;
import co.pridania.thebudapp.ui.fragment.GroupChatFragment;
import co.pridania.thebudapp.ui.interfaces.IInviteFriendsCallback;
import co.pridania.thebudapp.ui.interfaces.IReinvitePendingsCallback;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.ui.utils.AnimationUtils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.IUserNotificationsProxy;

import java.util.ArrayList;

/**
 * Acts as the callback target for both fragments, the invite and reinvite prompts, the error
 * dialog's resend and the details mediator, so most public methods here are called by those
 * objects rather than by the activity itself.
 */
public class GroupCallActivity extends BaseActivityExtension implements GroupCallFragment.CallStateListener,
        IInviteFriendsCallback, IReinvitePendingsCallback, GroupChatFragment.ChatStateListener, ErrorMessageDialog.OnSendMessage, JoinGroupListener {
    /**
     * Request code for MediaCaptionBuilderActivity; onActivityResult only reacts to a RESULT_OK
     * carrying this code.
     */
    public static final int MEDIA_BUILDER_CODE = 3432;
    private static final String TAG = GroupCallActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and readable through isLive() without a reference
     * to the activity; callState writes it, and onDestroy resets it to DISCONNECTED.
     */
    public static GroupCallFragment.CallState mCallState = GroupCallFragment.CallState.DISCONNECTED;

    private TextView groupTxtView;
    private TextView groupEditTextView;
    private FloatingActionButton floatingActionButton;
    private ImageButton mBackButton;

    private GroupCallFragment mGroupCallFragment;
    private GroupChatFragment mGroupChatFragment;

    private GroupDetailsMediator mGroupDetailsMediator;

    private String mGroupName;
    private Toolbar mToolbar;
    private LinearLayout mGroupInfo;
    private LinearLayout mChatState;
    private SdkGroup mSdkGroup;

    /**
     * CONNECTING, SERVER_CONNECTED and CONNECTED count as live; WAITING and DISCONNECTED do not,
     * so a new intent may still replace the group while waiting.
     */
    public static boolean isLive() {
        return mCallState == GroupCallFragment.CallState.CONNECTED || mCallState == GroupCallFragment.CallState.CONNECTING || mCallState == GroupCallFragment.CallState.SERVER_CONNECTED;
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated group_call_activity
     * layout.
     */
    private void initView() {
        mToolbar = (Toolbar) findViewById(R.id.group_detail_toolbar);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab_group_call_header);

        mBackButton = (ImageButton) findViewById(R.id.cancel_button);
        mGroupInfo = (LinearLayout) findViewById(R.id.ln_group_info);
        mChatState = (LinearLayout) findViewById(R.id.chat_state);
        groupTxtView = (TextView) findViewById(R.id.tv_group_name);
        groupEditTextView = (TextView) findViewById(R.id.tv_group_edit);
    }


    /**
     * Reads mSdkGroup's type, so it must only run once a group is set; callers set mSdkGroup
     * first, and each call replaces the previous listeners.
     */
    private void initClickListeners() {

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // For one-on-one groups the header tap is cleared; any other type opens group management
        // through the call fragment.
        if (mSdkGroup.getGroup().getType() == Group.GroupType.ONE_ON_ONE) {
            mGroupInfo.setOnClickListener(null);
        } else {
            mGroupInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGroupCallFragment.launchManageTopGroup();
                }
            });
        }

        // The button only starts a call, and only while DISCONNECTED (see callButton).
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callButton();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_call_activity);
        clearNotification();
        // Both fragments come from the layout, so they exist right after setContentView and before
        // the intent handling below calls into them.
        mGroupChatFragment = (GroupChatFragment) getFragmentManager().findFragmentById(R.id.lv_group_list);
        mGroupCallFragment = (GroupCallFragment) getFragmentManager().findFragmentById(R.id.fragment_call);

        // Registered under this name; onDestroy removes the mediator by the same name.
        mGroupDetailsMediator = new GroupDetailsMediator("IGroupDetailsMediator", this, this);
        getFacade().registerMediator(mGroupDetailsMediator);
        initView();
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        setUpBackArrow(ab);
        ab.setDisplayHomeAsUpEnabled(false);
        // Intent parsing runs only on a fresh start; after recreation onRestoreInstanceState
        // restores the group instead. Sources are tried in order: an SdkGroup under EXTRA_GROUP, a
        // group_id string, then a plain Group under GROUP; with none of them the screen finishes.
        if (savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null) {
            mSdkGroup = getIntent().getExtras().getParcelable("EXTRA_GROUP");
            Log.d(TAG, "mSdkGroup = null" + (mSdkGroup == null));
            if (mSdkGroup == null) {
                String groupIdentifierToConnect = getIntent().getStringExtra("group_id");
                Log.d(TAG, "groupIdentifierToConnect = null" + (groupIdentifierToConnect == null));
                if (groupIdentifierToConnect != null) {
                    Log.d(TAG, groupIdentifierToConnect);
                    // With only an id, the call fragment starts joining at once while the mediator
                    // fetches details, which arrive later through renderGroup.
                    mGroupCallFragment.joinToGroup(groupIdentifierToConnect);
                    mGroupDetailsMediator.sendNotification("GroupDetailRequest", new GroupId(groupIdentifierToConnect));
                } else {
                    Group group = getIntent().getExtras().getParcelable("GROUP");
                    Log.d(TAG, "group = null " + (group == null));
                    if (group != null) {
                        mGroupDetailsMediator.sendNotification("GroupDetailRequest", group.getGroupId());
                    } else {
                        Log.d(TAG, "finish");
                        finish();
                    }
                }

            } else {
                // Marks this group as the top group in App.preferenceManager; onDestroy replaces
                // it with SdkGroup.SILENCE.
                App.preferenceManager.setTopGroup(mSdkGroup);
                Log.d(TAG, "mSdkGroup != null");
                initGroup(mSdkGroup);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Mediator callback with fetched details; a null group is ignored, otherwise the chat is set
     * up and then initCall fills the header, listeners and call fragment.
     */
    @Override
    public void renderGroup(SdkGroup group) {
        if (group != null) {
            mGroupChatFragment.initGroup(group);
            initCall(group);
        }
    }

    @Override
    public void updateGroup(GroupId groupId) {

    }

    /**
     * Swaps in the new group for both fragments and the stored top group, but leaves the header
     * text and click listeners as they were.
     */
    @Override
    public void updateGroupForse(SdkGroup group) {
        mSdkGroup = group;
        App.preferenceManager.setTopGroup(mSdkGroup);
        mGroupCallFragment.updateGroup(group);
        mGroupChatFragment.updateGroup(group);
    }

    @Override
    public void joinGroup(SdkGroup groups) {
    }

    private void initGroup(SdkGroup group) {

        mSdkGroup = group;

        App.preferenceManager.setTopGroup(mSdkGroup);

        initCall(group);

        mGroupChatFragment.initGroup(group);
    }

    /**
     * mSdkGroup is assigned before initClickListeners because that method reads the group type.
     */
    private void initCall(SdkGroup sdkGroup) {
        mSdkGroup = sdkGroup;
        populateGroup(sdkGroup);
        initClickListeners();
        mGroupCallFragment.initGroup(sdkGroup);
    }

    /**
     * Only path that restores the group after recreation, since onCreate skips intent parsing when
     * state was saved; with nothing saved the header stays empty and the fragments are left
     * untouched.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLogger.d("GroupCallActivity onRestoreInstanceState");
        // get data from the saved Instance
        mSdkGroup = savedInstanceState.getParcelable("EXTRA_GROUP");
        if (mSdkGroup == null) {
            return;
        }
        populateGroup(mSdkGroup);
        initClickListeners();
        mGroupCallFragment.initGroup(mSdkGroup);
        mGroupChatFragment.initGroup(mSdkGroup);
    }


    // saves the state before activity destruction
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLogger.d("GroupCallActivity onSaveInstanceState");
        // Stored under the same EXTRA_GROUP key the intent uses, so onRestoreInstanceState reads
        // it back the same way.
        outState.putParcelable("EXTRA_GROUP", mSdkGroup);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void openGallery() {
        // The chosen media return through onActivityResult under MEDIA_BUILDER_CODE.
        Intent i = new Intent(this, MediaCaptionBuilderActivity.class);
        startActivityForResult(i, MEDIA_BUILDER_CODE);
        ActivityUtils.activityAppearFromRight(this);
    }

    /**
     * Exactly one of the two header areas is visible: the connection state while isShow is true,
     * the group info otherwise.
     */
    @Override
    public void showConnection(boolean isShow) {
        if (isShow) {
            mGroupInfo.setVisibility(View.GONE);
            mChatState.setVisibility(View.VISIBLE);
        } else {
            mGroupInfo.setVisibility(View.VISIBLE);
            mChatState.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onImagePicked(Uri imageUri) {
        // Every picked or cropped image goes to the chat with no caption; picked videos are
        // ignored here.
        mGroupChatFragment.sendImage(imageUri, null);
    }

    @Override
    protected void onImageWithPathPicked(Uri imageUri) {
        mGroupChatFragment.sendImage(imageUri, null);
    }

    @Override
    protected void onVideoPicked(Uri videoUri) {
    }

    @Override
    protected void init() {

    }

    @Override
    protected void cleanup() {

    }

    @Override
    protected void handleCrop(String path, CropSpec cropSpec) {
        mGroupChatFragment.sendImage(Uri.parse(path), null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mLogger.d("GroupCallActivity onNewIntent");
        clearNotification();
        Bundle bundle;
        // Extras of the new intent win; if it carries none, the extras of the intent that first
        // started the activity are reused.
        if (intent.getExtras() != null) {
            bundle = intent.getExtras();
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle == null) {
            mLogger.e("bundle == null finish");
            finish();
            return;
        }
        SdkGroup newSdkGroup = bundle.getParcelable("EXTRA_GROUP");

        // A missing or unrecognised type yields null, which the check below treats as not an
        // incoming-call push.
        IUserNotificationsProxy.PushNotificationType type
                = IUserNotificationsProxy.PushNotificationType.getTypeByKey((String) bundle.get("type"));
        // && binds tighter than ||, so this reads as (incoming-call push type) OR (no call live).
        // While a call is live, any other intent leaves the screen and mSdkGroup as they are.
        if (type != null && IUserNotificationsProxy.INCOMING_CALL_PUSH_NOTIFICATION_TYPES.contains(type) || !isLive()) {
            // Overwritten even with null, in which case the group_id fallback below runs.
            mSdkGroup = newSdkGroup;
            if (mSdkGroup != null) {
                App.preferenceManager.setTopGroup(mSdkGroup);
                populateGroup(mSdkGroup);
                initClickListeners();
                mGroupCallFragment.initGroup(mSdkGroup);
                // Unlike the first setup, the chat fragment is switched with changeCalls rather
                // than initGroup.
                mGroupChatFragment.changeCalls(mSdkGroup);
            } else {
                String groupIdentifierToConnect = intent.getStringExtra("group_id");
                if (groupIdentifierToConnect != null) {
                    GroupId groupId = new GroupId(groupIdentifierToConnect);
                    mGroupCallFragment.changeCalls(groupId);
                    // The mediator is registered again before sending the request, so the reply
                    // can reach renderGroup.
                    getFacade().registerMediator(mGroupDetailsMediator);
                    mGroupDetailsMediator.sendNotification("DetailRequest", groupId);

                } else {
                    // Reached when neither an SdkGroup nor a group_id is present.
                    mLogger.e("No action finish");
                    finish();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkConnectionAndSetUI();
        mLogger.d("GroupCallActivity onResume");
    }

    @Override
    public void isNetworkAvailable(boolean isAvailable) {
        // Only the chat fragment and the button are updated here; setUIAccordingToNetworkState
        // also informs the call fragment.
        mGroupChatFragment.isNetworkAvailable(isAvailable);
        setUIAccordingToNetwork(isAvailable);
    }

    @Override
    protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
        mGroupCallFragment.isNetworkAvailable(isNetworkAvailable);
        mGroupChatFragment.isNetworkAvailable(isNetworkAvailable);
        setUIAccordingToNetwork(isNetworkAvailable);
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.main_content);
    }


    @Override

    public void callState(GroupCallFragment.CallState callState) {
        mCallState = callState;
        updateCallButton(callState);

    }

    @Override
    public void startShareVideo(SdkGroup sdkGroup) {

    }

    @Override
    public void stopShareVideo(SdkGroup sdkGroup) {

    }

    @Override
    public void startSharingPhoto(SdkGroup sdkGroup) {


    }

    @Override
    public void stopSharingPhoto(SdkGroup sdkGroup) {

    }


    @Override
    public void updateGroup(SdkGroup sdkGroup) {
        populateGroup(sdkGroup);
        mGroupChatFragment.updateGroup(sdkGroup);
    }

    /**
     * A null group is ignored; otherwise the name is shown.
     */
    private void populateGroup(SdkGroup sdkGroup) {
        if (sdkGroup != null) {
            mGroupName = sdkGroup.getGroup().getName();
            groupTxtView.setText(mGroupName);
            // The edit label is hidden for one-on-one groups and shown for any other group.
            if (sdkGroup.getGroup().getType() == Group.GroupType.ONE_ON_ONE) {
                groupEditTextView.setVisibility(View.GONE);
            } else {
                groupEditTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only DISCONNECTED starts a call; a tap in any other state does nothing, and calls end
     * through back, destroy or the one-on-one chat prompt.
     */
    private void callButton() {
        switch (mCallState) {

            case DISCONNECTED:
                mGroupCallFragment.call();
                break;
            case WAITING:
                break;
            case CONNECTING:
                break;
            case SERVER_CONNECTED:
                break;


            case CONNECTED:

                break;
            default:
                break;
        }


    }


    /**
     * isCall true hides the back button and left-aligns the name; false shows it and centres the
     * name. One params object is applied to both labels, so they always share gravity.
     */
    public void updateHeader(boolean isCall, boolean isAnimate) {
        AnimationUtils.animateFloatingButton(floatingActionButton, isCall, isAnimate);
        mBackButton.setVisibility(isCall ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) groupTxtView.getLayoutParams();

        if (isCall) {
            groupTxtView.setGravity(Gravity.START);
            params.gravity = Gravity.START;
        } else {
            groupTxtView.setGravity(Gravity.CENTER_HORIZONTAL);
            params.gravity = Gravity.CENTER;
        }

        groupTxtView.setLayoutParams(params);
        groupEditTextView.setLayoutParams(params);
    }


    /**
     * DISCONNECTED restores the call icon and normal tint and animates the header back; WAITING
     * keeps the normal header but shows the button in its call form without animation; CONNECTING
     * switches the header to call layout. CONNECTING, SERVER_CONNECTED and CONNECTED return early,
     * so only the other states reach invalidateOptionsMenu.
     */
    private void updateCallButton(GroupCallFragment.CallState callState) {
        mCallState = callState;
        Log.d("dana", "CallState " + callState.toString());
        switch (callState) {

            case DISCONNECTED:
                final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.drawable.fab_group_call_none_ripple_color);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_call_white);
                floatingActionButton.setBackgroundTintList(colorStateList);
                floatingActionButton.setImageDrawable(drawable);
                updateHeader(false, true);
                break;
            case WAITING:
                updateHeader(false, false);
                AnimationUtils.animateFloatingButton(floatingActionButton, true, false);
                break;
            case CONNECTING:
                updateHeader(true, false);
                return;
            case SERVER_CONNECTED:
                return;
            case CONNECTED:
                return;
            default:
                break;
        }

        invalidateOptionsMenu();
    }

    /**
     * Offline disables the button and applies the no-network tint; back online, it is re-enabled
     * and updateCallButton reapplies the current state, which restores the normal tint only for
     * DISCONNECTED.
     */
    private void setUIAccordingToNetwork(boolean isNetwork) {
        if (isNetwork) {
            floatingActionButton.setEnabled(true);
            updateCallButton(mCallState);
        } else {
            floatingActionButton.setEnabled(false);
            final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.drawable.fab_group_call_no_network_ripple_color);

            floatingActionButton.setBackgroundTintList(colorStateList);

        }
    }

    @Override
    public void groupName(String name) {
        mGroupName = name;
        groupTxtView.setText(mGroupName);
    }

    @Override
    public void showCallButton(boolean show) {
        floatingActionButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Clears keep-screen-on, then ends any call not yet DISCONNECTED before the activity
        // closes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mCallState != GroupCallFragment.CallState.DISCONNECTED) {
            mGroupCallFragment.endCall();
        }

        // When this screen is the task root, the groups list is started first so that back lands
        // there instead of closing the task.
        if (isTaskRoot()) {
            startActivity(new Intent(this, GroupsActivity_v3.class));
        }

        super.onBackPressed();
    }

    /**
     * An accepted invite opens GroupEditActivity with the group and FORCE_ADDING_USERS; its result
     * code 1125 is not handled in onActivityResult.
     */
    @Override
    public void onInviteFriends(boolean isInviteAccepted, SdkGroup sdkGroup) {
        if (isInviteAccepted) {
            Intent intent = new Intent(this, GroupEditActivity.class);

            intent.putExtra("MANAGED_GROUP", sdkGroup);
            intent.putExtra("FORCE_ADDING_USERS", true);
            startActivityForResult(intent, 1125);
            ActivityUtils.activityAppearFromRight(this);
        }
    }

    @Override
    public void onUsersReInvite(boolean isReInviteAccepted, SdkGroup sdkGroup) {
    }

    @Override
    protected void onDestroy() {
        mLogger.d("GroupCallActivity onDestroy");
        getFacade().removeMediator("IGroupDetailsMediator");
        // The static state is set to DISCONNECTED before endCall, so isLive() is already false for
        // any code that checks it afterwards.
        if (mCallState != GroupCallFragment.CallState.DISCONNECTED) {
            mCallState = GroupCallFragment.CallState.DISCONNECTED;
            mGroupCallFragment.endCall();
        }
        getFacade().removeMediator("IGroupDetailsMediator");
        // Resets the top group stored in onCreate, initGroup and onNewIntent.
        App.preferenceManager.setTopGroup(SdkGroup.SILENCE);
        super.onDestroy();
    }

    @Override
    public void finish() {


        // Runs for every finish path, including those in onCreate and onNewIntent, so each exit
        // gets the close-to-right transition.
        super.finish();

        ActivityUtils.activityCloseFromRight(this);

    }

    /**
     * Chat availability drives the full network UI; when it is unavailable, the waiting label is
     * shown with NO_CONNECTION.
     */
    @Override
    public void isChatNetworkAvailable(boolean isChatAvailable) {
        setUIAccordingToNetworkState(isChatAvailable);
        if (isChatAvailable) {
            hideNotification();
        } else {
            showWaitingConnectionLabel(ISdkProxy.ServiceConnectionState.NO_CONNECTION);
        }
    }

    @Override
    public void hideKeyBoard() {

    }

    @Override
    public void removeUserFromGroup(SdkGroup sdkGroup) {
        mGroupCallFragment.updateGroup(sdkGroup);
    }


    @Override
    public void oneToOneChat(final User user) {
        // Only a CONNECTED call asks for confirmation and is ended before the one-on-one chat
        // request; in any other state the request goes straight to the mediator.
        if(mCallState == GroupCallFragment.CallState.CONNECTED) {
            new AlertDialog.Builder(GroupCallActivity.this)
                    .setTitle("Disconnect Call")
                    .setMessage("Are you sure want to disconnect from call?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mGroupCallFragment.endCall();
                            mGroupDetailsMediator.sendNotification("OneToOneChat", user);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }else{
            mGroupDetailsMediator.sendNotification("OneToOneChat", user);
        }
    }

    @Override
    public void messagePosition(int position) {
        mGroupChatFragment.reSendMessage(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes fall through untouched.
        if (RESULT_OK == resultCode) {

            switch (requestCode) {
                case MEDIA_BUILDER_CODE:
                    ArrayList<MediaItem> mediaItems = data.getParcelableArrayListExtra("extra_media_list");
                    // Each item is sent separately: photos by their original URI with their
                    // description, videos after MediaUtils resolves the URI to a real file path,
                    // which is then parsed back into a Uri.
                    for (MediaItem item : mediaItems) {
                        if (item.isPhoto()) {
                            mGroupChatFragment.sendImage(item.getUriOrigin(), item.getDescription());
                        } else {
                            // Send video
                            mGroupChatFragment.sendVideo(Uri.parse(MediaUtils.getRealVideoPathFromURI(getContentResolver(), item.getUriOrigin())), item.getDescription());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called on create and on each new intent; cancelAll removes every notification this app has
     * shown, not just those for this group.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
