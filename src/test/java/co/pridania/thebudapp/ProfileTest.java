/*
 * Robolectric tests of the profile screens against the backend. Each test registers a user who is
 * already in a group, opens a settings screen and edits it as a user would, then reads the user's
 * profile back from the backend. The first test goes through the photo picker, the organisation
 * search and the notification settings. It hands each child screen's result back to the profile
 * with returnResult and checks name, organisation, cropped photo and setting on the server. The
 * other two check that a bad name raises a dialog, and that only a good name changes the server's
 * display name.
 */
package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.dismissDialogSaying;
import static co.pridania.thebudapp.Screens.returnResult;
import static co.pridania.thebudapp.Screens.showsText;
import static co.pridania.thebudapp.Screens.tapMenu;
import static co.pridania.thebudapp.Screens.tapText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.NotificationSettingsActivity;
import co.pridania.thebudapp.ui.activity.OrganizationActivity;
import co.pridania.thebudapp.ui.activity.SettingsActivity;
import co.pridania.thebudapp.ui.activity.SettingsActivity_v3;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileTest extends AppTestBase {

    /**
     * Name, photo (cropped to its centred square), organisation (the list shows the user's own, a search finds
     * another, still alone in the list after the user leaves the screen and comes back, and shown once picked) and a
     * notification setting, saved from the profile screen, are what the server then holds.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void profileChangesReachTheServer() throws Exception {
        String phone = "+36205000001";
        // Omega College 5 has no members, so only a search can bring it up. Sigma Club 5 lists
        // this phone as a member.
        backend.seedOrganization("Omega College 5", false, Map.of());
        backend.seedOrganization("Sigma Club 5", false, Map.of(phone, "Frank Profile"));
        registerMemberOfGroup(phone, "Frank Profile").findViewById(R.id.user_profile).performClick();
        SettingsActivity_v3 settings = waitForActivity(SettingsActivity_v3.class, 10000).get();

        ((EditText) settings.findViewById(R.id.textfield_et_label_name)).setText("Frank Renamed");

        // The photo button starts an activity for a result; the test answers that request itself
        // at 281–282 with a file URI.
        settings.findViewById(R.id.edit_photo).performClick();
        File photo = File.createTempFile("photo", ".png");
        // The image is 40 by 30, so its centred square is 30 by 30 and starts at x = (40 − 30) / 2
        // = 5. The white pixel at (5, 0) should land at (0, 0) of the stored picture, which is
        // checked at 313.
        BufferedImage picked = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        picked.setRGB(5, 0, 0xffffff); // the top left corner of the centred square
        ImageIO.write(picked, "png", photo);
        // This is the request the screen made. receiveResult delivers it back with RESULT_OK and
        // the picked file as data.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        settings.findViewById(R.id.textfield_et_label_school).performClick();
        ActivityController<OrganizationActivity> organizationsScreen = waitForActivity(OrganizationActivity.class, 10000);
        OrganizationActivity organizations = organizationsScreen.get();
        View list = organizations.findViewById(R.id.rv_organization);
        waitUntil("the organisation list", 10000, () -> showsText(list, "Frank Profile School"));
        Toolbar toolbar = (Toolbar) organizations.findViewById(R.id.my_toolbar);
        // The search item appears only once the toolbar menu is built, so it is waited for before
        // its action view is taken.
        waitUntil("the search field", 5000, () -> toolbar.getMenu().findItem(R.id.menu_search) != null);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search))).setQuery("Omega", false);
        // The search must both show Omega and hide the user's own entry before the test goes on.
        waitUntil("the search result", 10000, () -> showsText(list, "Omega College 5") && !showsText(list, "Frank Profile School"));
        // The lifecycle runs on the same instance, so list and toolbar still refer to the views
        // being checked.
        organizationsScreen.pause().stop().restart().resume(); // the user leaves the screen and comes back
        // A fixed pause gives any reload after resume time to happen, since waiting cannot show
        // that something stays absent.
        pause(2000);
        // Neither the member organisation nor the user's own entry may come back, so the search
        // result still stands alone.
        assertEquals(false, showsText(list, "Sigma Club 5") || showsText(list, "Frank Profile School"));
        waitUntil("the search result again", 10000, () -> showsText(list, "Omega College 5"));
        tapText(list, "Omega College 5");
        tapMenu(organizations, R.id.menu_check);
        // Robolectric does not pass results between these screens by itself. This copies the
        // finished screen's result code and intent into the settings screen.
        returnResult(organizations, settings);
        assertEquals("Omega College 5", ((TextView) settings.findViewById(R.id.textfield_et_label_school)).getText().toString());

        settings.findViewById(R.id.tv_notification_settings).performClick();
        NotificationSettingsActivity notifications = waitForActivity(NotificationSettingsActivity.class, 10000).get();
        // One click toggles the consolidate switch; the server is expected to hold true at 314.
        notifications.findViewById(R.id.sw_consolidate_notification).performClick();
        tapMenu(notifications, R.id.menu_check);
        returnResult(notifications, settings);

        // tapMenu waits until the check item is enabled before tapping it.
        tapMenu(settings, R.id.menu_check);
        // Saving is asynchronous, so the new name is waited for; the other fields are then read
        // from one snapshot of the profile.
        waitUntil("the profile on the server", 10000, () -> "Frank Renamed".equals(backend.userProfile(phone).get("display_name")));
        Map<String, Object> profile = backend.userProfile(phone);
        assertEquals("Omega College 5", ((Map<String, Object>) ((List<Object>) profile.get("organizations")).get(0)).get("name"));
        BufferedImage stored = ImageIO.read(new URL((String) ((Map<String, Object>) profile.get("picture")).get("url")));
        // Compares width, height and the pixel's low 24 bits; the mask drops alpha, so white reads
        // 0xffffff.
        assertEquals(List.of(30, 30, 0xffffff), List.of(stored.getWidth(), stored.getHeight(), stored.getRGB(0, 0) & 0xffffff));
        assertEquals(true, ((Map<String, Object>) profile.get("user_settings")).get("consolidate_group_notifications"));
    }

    /** A name that is empty or too long is shown to the user as a mistake and not sent. */
    @Test
    public void nameMistakesAreShownAndNotSent() {
        String phone = "+36205000002";
        registerMemberOfGroup(phone, "Gina Mistake").findViewById(R.id.user_profile).performClick();
        SettingsActivity_v3 settings = waitForActivity(SettingsActivity_v3.class, 10000).get();
        EditText name = (EditText) settings.findViewById(R.id.textfield_et_label_name);

        // A name of spaces only is expected to raise the empty-name dialog, like a truly empty
        // one.
        name.setText("  ");
        tapMenu(settings, R.id.menu_check);
        dismissDialogSaying(settings.getString(R.string.empty_user_name_error_message));
        // A 41-character name gets the not-valid dialog rather than the empty one.
        name.setText("G".repeat(41));
        tapMenu(settings, R.id.menu_check);
        dismissDialogSaying(settings.getString(R.string.user_name_not_valid_error_message));
        // The name registered at the start is still on the server, so neither bad name was sent.
        assertEquals("Gina Mistake", backend.userProfile(phone).get("display_name"));
    }

    /** The older settings screen (opened by the older groups screen) refuses an empty name and saves a new one. */
    @Test
    public void olderSettingsScreenRenames() {
        String phone = "+36205000003";
        registerMemberOfGroup(phone, "Hugo Older");
        // setup runs create, start and resume on the older settings screen directly, without going
        // through the groups screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = (EditText) settings.findViewById(R.id.et_user_name);

        name.setText("");
        settings.findViewById(R.id.bt_done).performClick();
        dismissDialogSaying(settings.getString(R.string.empty_user_name_error_message));
        name.setText("Hugo Renamed");
        // A short pause before tapping done again.
        pause(1000); // the user types for a moment
        settings.findViewById(R.id.bt_done).performClick();
        waitUntil("the new name on the server", 10000, () -> "Hugo Renamed".equals(backend.userProfile(phone).get("display_name")));
    }
}
