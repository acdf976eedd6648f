package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.fragment.SettingsFragment_v3;

/**
 * The profile settings: hosts SettingsFragment_v3 and hands it the picture the user picked.
 */
public class SettingsActivity_v3 extends BaseActivityExtension {
    private SettingsFragment_v3 mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_v3);
        mSettingsFragment = (SettingsFragment_v3) getFragmentManager().findFragmentById(R.id.settings_fragment_v3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkConnectionAndSetUI();
    }

    @Override
    protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
        mSettingsFragment.setUIAccordingToNetworkState(isNetworkAvailable);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected void handleCrop(String path, CropSpec cropSpec) {
        mSettingsFragment.setImage(path, cropSpec);
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.container);
    }
}
