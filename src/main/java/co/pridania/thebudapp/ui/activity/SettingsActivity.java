package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.fragment.SettingsFragment;

/**
 * The older settings screen: hosts SettingsFragment (name, picture, themes, log out) and hands it
 * the picture the user picked.
 */
public class SettingsActivity extends BaseActivityExtension {
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.frg_settings);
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
}
