/*
 * Backs a form for editing a group's name, visibility type and picture. populateSdk fills the form
 * from an SdkGroup and lets only the group's creator edit it, setImage shows a newly picked
 * picture, and setGroup writes the form back into a Group. The four spinner positions map to
 * combinations of the public, invite and public-type settings; initDropDown turns a group into a
 * position and keeps it in mPosition as the baseline that isAnythingChanged compares against.
 * mGroupName is assigned in onViewCreated, so populateSdk, setGroup and the keyboard methods must
 * run after the view exists.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.dialog.SimpleBudStringAlertDialog;
import co.pridania.thebudapp.ui.interfaces.IPickImageCallback;
import co.pridania.thebudapp.ui.utils.CircleTransform;
import co.pridania.thebudapp.ui.utils.CropTransform;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Spinner;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class GroupEditFragment extends BaseFragment {

    private static final String PHONE_VALIDATION_REGEX = "[^[+][\\d]$]";
    private static final String REMOVE_LEAVE_DIALOG = "REMOVE_LEAVE_DIALOG";
    private static final String REMOVE_USER_DIALOG = "REMOVE_USER_DIALOG";

    protected EditText mGroupName;

    protected View mImageContainer;
    protected CircleImageView mProfileImage;
    protected IPickImageCallback mPickImageCallback;
    protected String mImagePath;
    protected CropSpec mCropSpec;

    private Spinner mSpinnerGroupType;
    private UserId mCreatorId;
    private SdkGroup mSdkGroup;
    /**
     * True when the signed-in user's id equals the group's creator id; it decides whether the
     * name, spinner and photo can be edited.
     */
    private boolean mUserIsOwner;
    /**
     * The position initDropDown picked for the loaded group; it stays -1 until a group is
     * populated.
     */
    private int mPosition = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is set only when the host activity implements IPickImageCallback;
        // photoSelect calls it to start picking an image.
        if (activity instanceof IPickImageCallback) {
            mPickImageCallback = (IPickImageCallback) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_edit_fragment, container, false);
        mImageContainer = view.findViewById(R.id.user_avatar);
        mProfileImage = (CircleImageView) view.findViewById(R.id.profile_image);

        mSpinnerGroupType = (Spinner) view.findViewById(R.id.spinner_label);
        // Indexes 0 to 3 here are the positions that setGroup, isCanChange and initDropDown switch
        // on, so reordering these labels means changing all three.
        String[] items = {
                "Anyone at school can ask to join",
                "Anyone at school can join",
                "Private (members can add buds)",
                "Secret (only admin can add buds)"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, items);
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        mSpinnerGroupType.setAdapter(adapter);

        return view;
    }

    /**
     * When a choice is refused, the error dialog is shown and initDropDown puts the spinner back
     * on the group's stored type.
     */
    private com.rey.material.widget.Spinner.OnItemSelectedListener onItemSelectedListener = new com.rey.material.widget.Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(Spinner parent, View view, int position, long id) {
            // Example: for a private group, picking position 0 or 1 is refused, while 2 or 3 is
            // accepted.
            if (!isCanChange(position)) {
                showDialog();
                initDropDown(mSdkGroup);
            }
        }
    };

    private void showDialog() {
        SimpleBudStringAlertDialog budStringAlertDialog = SimpleBudStringAlertDialog
                .newErrorInstance("Can't change to public group");
        budStringAlertDialog.show(getFragmentManager(), "SimpleBudStringAlertDialog");
    }

    public void setImage(String path, CropSpec cropSpec) {
        // The file is loaded through Picasso with the crop applied first and the circle mask
        // second, and the view must already exist because getView() is used below.
        Utils.TRACE_LOGGER.d("avatar image original size = " + new File(path).length() + " bytes");

        Picasso.with(getActivity())
                .load("file:" + path)
                .transform(new CropTransform(cropSpec))
                .transform(new CircleTransform())
                .into(mProfileImage);
        // Kept so that setGroupPicture attaches this picture and isAnythingChanged reports it as a
        // change.
        mImagePath = path;
        mCropSpec = cropSpec;

        mProfileImage.setVisibility(View.VISIBLE);
        mProfileImage.animate().alpha(1);
        getView().findViewById(R.id.photo).setVisibility(View.GONE);
        getView().findViewById(R.id.edit_photo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.photo_text).setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageContainer.setOnClickListener(photoSelect);
        mGroupName = (EditText) view.findViewById(R.id.textfield_et_label_name);

        // The cursor is made visible only once the user taps the field.
        mGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupName.setCursorVisible(true);
            }
        });
    }

    public void setGroup(Group group) {
        // The name is only overwritten when the field has text, so an empty field keeps the
        // group's existing name.
        if (mGroupName.getText() != null && !mGroupName.getText().toString().isEmpty()) {
            group.setName(mGroupName.getText().toString());
        }
        // Position 1 gives a public group of the default type, and 2 and 3 give private groups
        // that differ only in whether members may invite. Position 0 and any other value fall to
        // the default branch, a public ask-to-join group. Positions 0 and 1 leave the invite flag
        // as it was.
        switch (mSpinnerGroupType.getSelectedItemPosition()) {
            case 1:
                group.setIsPublic(true);
                group.setPublicType(Group.GroupPublicType.DEFAULT);
                break;
            case 2:
                group.setIsPublic(false);
                group.setAllowMembersToInviteNewUsers(true);
                group.setPublicType(Group.GroupPublicType.DEFAULT);
                break;
            case 3:
                group.setIsPublic(false);
                group.setAllowMembersToInviteNewUsers(false);
                group.setPublicType(Group.GroupPublicType.DEFAULT);
                break;
            default:
                group.setIsPublic(true);
                group.setPublicType(Group.GroupPublicType.ASK_TO_JOIN);
                break;
        }

        // The picture is set last and only if one was picked in this form.
        setGroupPicture(group);
    }

    // Only groups that are public and open to member invites may switch to any type; others may only go private
    private boolean isCanChange(int pos) {
        // With no group loaded yet, any position is allowed.
        return mSdkGroup == null
                || (mSdkGroup.getGroup().isPublic() && mSdkGroup.getGroup().getAllowMembersToInviteNewUsers())
                || pos == 3
                || pos == 2;
    }

    public void populateSdk(SdkGroup sdkGroup, boolean isEdit) {
        this.mSdkGroup = sdkGroup;

        mCreatorId = sdkGroup.getGroup().getCreatorId();
        // Non-owners get a disabled name field and spinner and no way to open the image picker.
        mUserIsOwner = mCreatorId.equals(getCurrentUser().getUserId());

        mGroupName.setText(sdkGroup.getGroup().getName());
        mGroupName.setEnabled(mUserIsOwner);
        // This places the cursor after the last character of the loaded name.
        mGroupName.setSelection(sdkGroup.getGroup().getName().length());
        if (mUserIsOwner) {
            getView().findViewById(R.id.edit_photo).setOnClickListener(photoSelect);
        } else {
            // This removes the container click listener added in onViewCreated, so non-owners
            // cannot start picking an image.
            mImageContainer.setOnClickListener(null);
        }
        mSpinnerGroupType.setEnabled(mUserIsOwner);
        // When there is no picture, the edit icon is hidden. For a non-owner in edit mode, a
        // placeholder image replaces the photo prompts.
        if (sdkGroup.getGroup().getPicture() == null || sdkGroup.getGroup().getPicture().getUrlString() == null) {
            if (isEdit && !mUserIsOwner) {
                mProfileImage.setVisibility(View.VISIBLE);
                mProfileImage.animate().alpha(1);
                mProfileImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_group_placeholder));
                getView().findViewById(R.id.photo_text).setVisibility(View.GONE);
                getView().findViewById(R.id.photo).setVisibility(View.GONE);
            }
            getView().findViewById(R.id.edit_photo).setVisibility(View.GONE);
        } else {
            String url = sdkGroup.getGroup().getPicture().getUrlString();
            String localUrl;
            if (url.contains("http")) {
                localUrl = url;
            } else {
                localUrl = "file://".concat(url);
            }

            Picasso.with(getActivity())
                    .load(localUrl)
                    .into(mProfileImage);

            mProfileImage.setVisibility(View.VISIBLE);
            mProfileImage.animate().alpha(1);
            getView().findViewById(R.id.photo).setVisibility(View.GONE);
            getView().findViewById(R.id.photo_text).setVisibility(View.GONE);
            if (mUserIsOwner)
                getView().findViewById(R.id.edit_photo).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.edit_photo).setVisibility(View.GONE);
        }

        // This runs last so the spinner reflects the group's stored type.
        initDropDown(sdkGroup);
    }


    private void initDropDown(SdkGroup sdkGroup) {
        // The listener is detached while setSelection runs so that setting the selection in code
        // does not trigger the isCanChange check or the dialog.
        mSpinnerGroupType.setOnItemSelectedListener(null);
        // The checks run in order: ASK_TO_JOIN maps to 0 whatever the other flags are, public with
        // invites maps to 1, and invites without public maps to 2. Everything else maps to 3.
        // Example: a public group of the default type with invites off falls through to 3.
        if (sdkGroup.getGroup().getPublicType() == Group.GroupPublicType.ASK_TO_JOIN) {
            mPosition = 0;
            mSpinnerGroupType.setSelection(mPosition);
        } else if (sdkGroup.getGroup().isPublic() && sdkGroup.getGroup().getAllowMembersToInviteNewUsers()) {
            mPosition = 1;
            mSpinnerGroupType.setSelection(mPosition);
        } else if (sdkGroup.getGroup().getAllowMembersToInviteNewUsers()) {
            mPosition = 2;
            mSpinnerGroupType.setSelection(mPosition);
        } else {
            mPosition = 3;
            mSpinnerGroupType.setSelection(mPosition);
        }
        mSpinnerGroupType.setOnItemSelectedListener(onItemSelectedListener);
    }

    private View.OnClickListener photoSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPickImageCallback.pickImage();
        }
    };

    public void showKeyboard() {
        mGroupName.requestFocus();
        // Focus is requested first so that the soft keyboard attaches to the name field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mGroupName, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard that was shown with a forced request stays open.
        imm.hideSoftInputFromWindow(mGroupName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void setGroupPicture(Group group) {
        if (mImagePath != null) {
            // Nothing is attached when no image was picked. The crop edge and top-left point are
            // copied only when a crop spec came with the image.
            Utils.TRACE_LOGGER.d("avatar image original size = " + new File(mImagePath).length() + " bytes");
            UpdateUserPicture picture = new UpdateUserPicture(mImagePath);
            if (mCropSpec != null) {
                picture.setPictureCropEdgeLength(mCropSpec.sideLength);
                picture.setPictureCropTopLeftPoint(mCropSpec.topLeftEdge);
            }
            group.setPicture(picture);
        }
    }

    @Override
    protected IConfigurationsProxy getConfigurationsProxy() {
        // The proxy is looked up by the name "ConfigurationsProxy" through the base fragment's
        // facade and cast to IConfigurationsProxy.
        return (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
    }

    private User getCurrentUser() {
        // The current user is read from the app's preference manager, and populateSdk uses it for
        // the ownership check.
        return App.preferenceManager.getCurrentUser();
    }

    public boolean isAnythingChanged() {
        // This needs populateSdk to have run, because mSdkGroup supplies the stored name. Renaming
        // a group and then typing the old name back counts as no change.
        boolean namesAreEqual = mSdkGroup.getGroup().getName().equals(getGroupNameName());

        // Any one of three things counts as a change: a different name, a spinner position that
        // differs from the mPosition baseline, or a newly picked image.
        return !namesAreEqual || mPosition != mSpinnerGroupType.getSelectedItemPosition() ||
                !TextUtils.isEmpty(mImagePath);

    }

    public boolean isGroupNameEmpty() {
        // The text is trimmed, so a name of only spaces counts as empty here.
        return mGroupName.getText().toString().trim().isEmpty();
    }

    public String getGroupNameName() {
        // The raw, untrimmed text is returned, and isAnythingChanged compares this exact string.
        return mGroupName.getText().toString();
    }
}
