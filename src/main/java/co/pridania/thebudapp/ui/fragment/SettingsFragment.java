/*
 * Settings screen for editing the user's display name and picture. It also offers a logout link, a
 * themes grid, version text and a hidden issue report triggered by tapping the title. The done
 * button validates the trimmed name, builds an updated copy of the stored user and sends the
 * update through the SettingsMediator once the network check passes. The mediator is created at
 * the end of onViewCreated, registered in onStart and removed in onStop under
 * ISettingsMediator.NAME, and it also serves as the progress mediator.
 */
package co.pridania.thebudapp.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.IImageFragmentProgressMediator;
import co.pridania.thebudapp.api.mediators.ISettingsMediator;
import co.pridania.thebudapp.api.mediators.core.CoreProgressMediator;
import co.pridania.thebudapp.api.mediators.ui.SettingsMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.utils.DoubleClickBlockingClickListenerDecorator;
import co.pridania.thebudapp.util.NetworkOperationsHelper;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.user.User;

public class SettingsFragment extends BaseImageFragment {
    private GridView mThemesGridView;
    private ISettingsMediator mMediator;


    @Override
    public void onStart() {
        super.onStart();
        // mMediator is assigned in onViewCreated, which runs before onStart, so it is set by the
        // time it is registered.
        getFacade().registerMediator(mMediator);
    }

    @Override
    public void onStop() {
        super.onStop();
        getFacade().removeMediator(ISettingsMediator.NAME);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDoneButton.setOnClickListener(new DoubleClickBlockingClickListenerDecorator(
                new BaseFragmentExtension.OnClickListenerDecoratorForButtons(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed before validation; a name that fails is reported as
                        // empty when nothing remains after trimming, and as invalid otherwise.
                        String userName = mUserNameText.getText().toString().trim();
                        if (isUserNameValid(userName)) {
                            // Works on a new User built from the stored current user, with the
                            // edited name. The picture is applied only when a new image path was
                            // chosen.
                            final User currentUser = new User(App.preferenceManager.getCurrentUser());
                            currentUser.setDisplayName(userName);
                            if (isUserPictureChanged()) {
                                setUserPicture(currentUser);
                            }
                            // Only start set user request if a network connection is available
                            Runnable userRequest = new Runnable() {
                                @Override
                                public void run() {
                                    // Sends the update request, then forces the progress display
                                    // on through the same mediator.
                                    mMediator.sendNotification("SettingsUpdateUserRequest", currentUser);
                                    mMediator.actionInProgressForceDisplay();
                                }
                            };

                            CoreProgressMediator progressMediator =
                                    (CoreProgressMediator) getFacade().retrieveMediator("TopLevelMediator");
                            // The request runs through the network helper together with the
                            // mediator registered as "TopLevelMediator", instead of being sent
                            // directly.
                            NetworkOperationsHelper.executeCheckingNetwork(
                                    userRequest,
                                    progressMediator,
                                    false
                            );

                        } else {
                            if (TextUtils.isEmpty(userName)) {
                                showUserNameEmptyDialog();
                            } else {
                                showUserNameInvalidDialog();
                            }
                        }
                    }
                })
        ));

        View logout = view.findViewById(R.id.txt_logout);
        logout.setOnClickListener(new BaseFragmentExtension.OnClickListenerDecoratorForButtons(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFacade().sendNotification("ActivationInitialize");
            }
        }));

        mActivityTitle.setOnClickListener(new View.OnClickListener() {
            // The counter is kept per listener instance and wraps modulo 5, so clicks count 1, 2,
            // 3, 4, 0. The report is sent on the 5th, 10th and each later fifth click.
            private int mClicksCount = 0;

            @Override
            public void onClick(View view) {
                mClicksCount++;
                mClicksCount = mClicksCount % 5;
                if (mClicksCount == 0) {
                    Utils.sendEmailIssueReport(getActivity());
                }
            }
        });

        initClearFocusOnDoneClick(mUserNameText);

        mThemesGridView = (GridView) view.findViewById(R.id.themes_grid_view);
        mThemesGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Name and picture are filled from the stored current user before the mediator exists.
        initNameAndPicture(App.preferenceManager.getCurrentUser());

        initVersionData();
        // Created last, after the views it receives are set up.
        mMediator = new SettingsMediator(ISettingsMediator.NAME, activity, view, this);
    }

    @Override
    protected void customizeTitleBar() {
        mActivityTitle.setText(R.string.settings_title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_fragment;
    }

    @Override
    public View getRootContainerForClickListening() {
        return mainContainer.findViewById(R.id.settings_fragment_root_layout);
    }

    @Override
    public View getStubViewForFocusClear() {
        return mainContainer.findViewById(R.id.stub_view_for_focus);
    }

    @Override
    public IImageFragmentProgressMediator getProgressMediator() {
        return mMediator;
    }

    private void initVersionData() {
        // Fills the version_data_unformatted resource with two literal arguments.
        String versionDataText = getString(R.string.version_data_unformatted, "1.3.26", 336);
        TextView versionData = (TextView) mainContainer.findViewById(R.id.version_data);
        versionData.setText(versionDataText);
    }

    private boolean isUserNameChanged() {
        return !mUserNameText.getText().toString().equals(App.preferenceManager.getCurrentUser().getDisplayName());
    }


    private boolean isUserPictureChanged() {
        // A picture counts as changed exactly when a new image path is held.
        return mImagePath != null;
    }
}
