package co.pridania.thebudapp.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.IImageFragmentProgressMediator;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.interfaces.IPickImageCallback;
import co.pridania.thebudapp.ui.utils.CircleTransform;

import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.squareup.picasso.Picasso;

/**
 * A screen that edits a name and a picture: it inflates the subclass's layout, which holds the
 * title (activity_title), the done button (bt_done), the picture (iv_user_picture) and the name
 * field (et_user_name). A tap on the picture asks the host activity (an IPickImageCallback) to
 * pick an image; the host hands the cropped result back through setImage.
 */
public abstract class BaseImageFragment extends BaseFragmentExtension {
    private static final String EMPTY_NAME = "EMPTY_NAME";
    private static final String INVALID_NAME = "INVALID_NAME";

    protected View mDoneButton;
    protected EditText mUserNameText;
    protected TextView mActivityTitle;
    protected ImageView mUserPicture;
    protected String mImagePath;
    protected CropSpec mCropSpec;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are found before the subclasses' onViewCreated, which uses them.
        mActivityTitle = (TextView) view.findViewById(R.id.activity_title);
        mDoneButton = view.findViewById(R.id.bt_done);
        mUserPicture = (ImageView) view.findViewById(R.id.iv_user_picture);
        mUserNameText = (EditText) view.findViewById(R.id.et_user_name);
        super.onViewCreated(view, savedInstanceState);
        customizeTitleBar();
        mUserPicture.setOnClickListener(new OnClickListenerDecoratorForButtons(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof IPickImageCallback) {
                    ((IPickImageCallback) getActivity()).pickImage();
                }
            }
        }));
    }

    /**
     * The picked and cropped image, shown at once and sent with the next update.
     */
    public void setImage(String path, CropSpec cropSpec) {
        mImagePath = path;
        mCropSpec = cropSpec;
        Picasso.with(getActivity()).load("file://" + path).transform(new CircleTransform()).into(mUserPicture);
    }

    protected void initNameAndPicture(User user) {
        mUserNameText.setText(user.getDisplayName());
        if (user.getDisplayName() != null) {
            mUserNameText.setSelection(user.getDisplayName().length());
        }
        Picture picture = user.getPicture();
        if (picture != null && !TextUtils.isEmpty(picture.getUrlString())) {
            Picasso.with(getActivity()).load(picture.getUrlString()).placeholder(R.drawable.default_user_avatar)
                    .transform(new CircleTransform()).into(mUserPicture);
        } else {
            mUserPicture.setImageResource(R.drawable.default_user_avatar);
        }
    }

    /**
     * A name is valid when it is not empty and not longer than the configured maximum.
     */
    protected boolean isUserNameValid(String userName) {
        return !TextUtils.isEmpty(userName)
                && userName.length() <= getConfigurationsProxy().getUserDisplayNameMaxLength();
    }

    /**
     * Puts the picked image, with its crop, on the user; without a picked image nothing changes.
     */
    protected void setUserPicture(User user) {
        if (mImagePath != null) {
            UpdateUserPicture picture = new UpdateUserPicture(mImagePath);
            if (mCropSpec != null) {
                picture.setPictureCropEdgeLength(mCropSpec.sideLength);
                picture.setPictureCropTopLeftPoint(mCropSpec.topLeftEdge);
            }
            user.setPicture(picture);
        }
    }

    protected void showUserNameEmptyDialog() {
        showDialog(BudAlertDialog.newErrorInstance(R.string.empty_user_name_error_message), EMPTY_NAME);
    }

    protected void showUserNameInvalidDialog() {
        showDialog(BudAlertDialog.newErrorInstance(R.string.invalid_user_name_error_message), INVALID_NAME);
    }

    protected abstract void customizeTitleBar();

    protected abstract int getLayoutResId();

    public abstract IImageFragmentProgressMediator getProgressMediator();
}
