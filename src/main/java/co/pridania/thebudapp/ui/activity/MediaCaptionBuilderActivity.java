/*
 * Hosts a photo picker and a video picker in a two-tab pager and hands the combined selection to
 * MediaBuilderActivity for captioning when the check menu item is tapped. Both picker fragments
 * are created once in onCreate, and the pager adapter returns those same instances, so the tabs,
 * prepareItems and populateItems all work on the same selection state. When the captioning screen
 * returns OK, its list becomes mMediaSelectedList and is split back into the two pickers. Unless
 * that result sets "extra_add_more", the result intent is passed up to this activity's caller and
 * the activity finishes.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaOptions;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaSelectedListener;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.activities.FragmentHost;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.activities.MediaPickerFragment;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader.MediaImageLoader;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader.MediaImageLoaderImpl;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link MediaCaptionBuilderActivity} could handle photo, video select by holding
 * inside {@link MediaPickerFragment}. It also able for captioning selected media
 */
public class MediaCaptionBuilderActivity extends BaseActivity implements MediaSelectedListener,
    FragmentHost {

  /**
   * Shown for tab 0 and for any position other than 1 in MyPagerAdapter.
   */
  private MediaPickerFragment photoMediaPickerFragment;
  /**
   * Shown for tab 1.
   */
  private MediaPickerFragment videoMediaPickerFragment;
  /**
   * Last list returned by the captioning screen. It starts empty in onCreate and is replaced in
   * onActivityResult, and its items override equal picker items in prepareItems.
   */
  private List<MediaItem> mMediaSelectedList;
  private TabLayout mTabLayout;
  /**
   * Tags the launch of the captioning screen; onActivityResult only acts on results that carry
   * this code.
   */
  private int REQUEST_CODE_CAPTION = 233;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_caption_activity);
    mMediaSelectedList = new ArrayList<>();
    /**
     * setup to actionBar
     */
    Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
    setSupportActionBar(myToolbar);
    ActionBar ab = getSupportActionBar();
    ab.setTitle(getString(R.string.gallery));
    ab.setDisplayHomeAsUpEnabled(true);
    /**
     * Setup tab layout
     */
    final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
    mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
    // The adapter returns the two picker fields, which are assigned at the end of this method.
    pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    mTabLayout.setupWithViewPager(pager);
    /**
     * setup options for pickerFragment
     */
    MediaOptions.Builder builder = new MediaOptions.Builder();
    MediaOptions optionsPhoto = builder.canSelectMultiPhoto(true).build();
    // The video options come from the same builder instance, which has already built the photo
    // options.
    MediaOptions optionsVideo = builder.selectVideo().setShowWarningBeforeRecordVideo(true)
        .canSelectMultiVideo(true).build();

    photoMediaPickerFragment = MediaPickerFragment.newInstance(optionsPhoto);
    videoMediaPickerFragment = MediaPickerFragment.newInstance(optionsVideo);
  }

  @Override
  public void onHasNoSelected() {

  }

  @Override
  public void onHasSelected(final List<MediaItem> mediaSelectedList) {

  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.check_menu, menu);
    return super.onCreateOptionsMenu(menu);

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Home (the up arrow) closes the screen and the check item starts the caption flow; every case
    // still returns the superclass result.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.menu_check:
        check();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * With nothing selected this behaves like Back. Otherwise the merged list goes out under
   * "extra_media_list", and the activity waits for a result tagged REQUEST_CODE_CAPTION.
   */
  private void check() {
    ArrayList<MediaItem> mediaItems = prepareItems();
    if (mediaItems.isEmpty()) {
      onBackPressed();
    } else {
      Intent intent = new Intent(this, MediaBuilderActivity.class);
      Bundle bundle = new Bundle(1);
      bundle.putParcelableArrayList("extra_media_list", mediaItems);
      intent.putExtras(bundle);
      startActivityForResult(intent, REQUEST_CODE_CAPTION);
    }
  }

  @Override
  public MediaImageLoader getImageLoader() {
    // Builds a new loader on every call, bound to the application context rather than this
    // activity.
    return new MediaImageLoaderImpl(getApplicationContext());
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results with any other code or with a non-OK status leave the current selection untouched.
    if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CAPTION) {
      mMediaSelectedList = data.getParcelableArrayListExtra("extra_media_list");
      populateItems();
      // When "extra_add_more" is true, the screen stays open with the restored selections so more
      // media can be picked. It defaults to false, which forwards the same data intent to the
      // caller and closes.
      boolean isAddMore = data.getBooleanExtra("extra_add_more", false);
      if (!isAddMore) {
        setResult(RESULT_OK, data);
        finish();
      }
    }
  }

  /**
   * Splits the stored list by isPhoto, and every non-photo item goes to the video picker. Example:
   * [photo A, video B, photo C] gives the photo picker [A, C] and the video picker [B].
   */
  private void populateItems() {
    List<MediaItem> itemsPhoto = new ArrayList<>();
    List<MediaItem> itemsVideo = new ArrayList<>();
    for (MediaItem mediaItem : mMediaSelectedList) {
      if (mediaItem.isPhoto()) {
        itemsPhoto.add(mediaItem);
      } else {
        itemsVideo.add(mediaItem);
      }
    }
    photoMediaPickerFragment.setmMediaSelectedList(itemsPhoto);
    videoMediaPickerFragment.setmMediaSelectedList(itemsVideo);
  }

  /**
   * Photo picks come first, then video picks. Stored items then replace equal entries in place
   * (matched by indexOf, so by equals), which keeps captioned versions. Stored items that are no
   * longer picked are not added. Example: picks [A, B] with stored [A'] equal to A give [A', B].
   */
  private ArrayList<MediaItem> prepareItems() {
    ArrayList<MediaItem> mediaItems = new ArrayList<>();
    if (photoMediaPickerFragment.hasMediaSelected()) {
      mediaItems.addAll(photoMediaPickerFragment.getMediaSelectedList());
    }
    if (videoMediaPickerFragment.hasMediaSelected()) {
      mediaItems.addAll(videoMediaPickerFragment.getMediaSelectedList());
    }
    if (mMediaSelectedList != null && !mMediaSelectedList.isEmpty()) {
      for (MediaItem mediaItem : mMediaSelectedList) {
        int index = mediaItems.indexOf(mediaItem);
        if (index != -1) {
          mediaItems.set(index, mediaItem);
        }
      }
    }
    return mediaItems;
  }

  /**
   * Handling finish activity with animation, collapse to
   * right
   */
  @Override
  public void finish() {
    super.finish();
    // Plays the close-to-right transition after the activity is marked finishing.
    ActivityUtils.activityCloseFromRight(this);
  }

  /**
   * FragmentPagerAdapter for media tab pager
   */
  private class MyPagerAdapter extends FragmentStatePagerAdapter {
    public MyPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int pos) {
      switch (pos) {
        case 1:
          return videoMediaPickerFragment;
        default:
          return photoMediaPickerFragment;
      }
    }

    @Override
    public int getCount() {
      // Fixed at two tabs, matching the two positions handled by getItem and getPageTitle.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      switch (position) {
        case 1:
          return getString(R.string.video);
        default:
          return getString(R.string.image);
      }
    }
  }

}
