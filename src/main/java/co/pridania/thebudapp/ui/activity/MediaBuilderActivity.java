/*
 * Lets the user review picked media in a swipeable gallery, write a description for each item,
 * delete items, and return the edited list to the caller. The list arrives under EXTRA_MEDIA_LIST
 * and goes back under the same key, with EXTRA_ADD_MORE telling the caller whether to pick more.
 * currentPos is shared state: the page listener sets it, the text watcher writes the description
 * into the item at that index, and deletion removes that index.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.customized.scrollgalleryview.MediaInfo;
import co.pridania.thebudapp.customized.scrollgalleryview.ScrollGalleryView;
import co.pridania.thebudapp.util.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaBuilderActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * These keys are shared with the caller, for both the incoming list and the returned result.
     */
    public static final String EXTRA_MEDIA_LIST = "extra_media_list";
    public static final String EXTRA_ADD_MORE = "extra_add_more";
    private ArrayList<MediaItem> items;
    private ScrollGalleryView scrollGalleryView;
    private EditText descriptionText;
    private int currentPos;

    /**
     * Saves every edit straight into the item being shown, so descriptions survive switching pages
     * without a separate save step.
     */
    private TextWatcher descriptionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            items.get(currentPos).setDescription(s.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_builder_activity);

        descriptionText = (EditText) findViewById(R.id.et_media_description);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.search_toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white_v3));
        myToolbar.setTitle(R.string.media_message);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        items = intent.getParcelableArrayListExtra(EXTRA_MEDIA_LIST);

        List<MediaInfo> infos = new ArrayList<>(items.size());

        for (MediaItem item : items) {
            infos.add(MediaInfo.mediaLoader(new PicassoImageLoader(item.getUriOrigin().toString(), item.isPhoto())));
        }

        // Opens on the last item; with three items, currentPos is 2.
        currentPos = infos.size() - 1;

        scrollGalleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery_view);
        scrollGalleryView.setThumbnailSize(200)
                .setZoom(true)
                .setFragmentManager(getSupportFragmentManager())
                .addMedia(infos)
                .addOnPageChangeListener(this)
                .setCurrentItem(currentPos);

        // setText runs before the watcher is attached, so loading the first description does not
        // write back into the item.
        String text = items.get(currentPos).getDescription();
        descriptionText.setText(text);

        if (!TextUtils.isEmpty(text)) {
            descriptionText.setSelection(text.length());
        }

        descriptionText.addTextChangedListener(descriptionTextWatcher);

        // Posted so the scroll runs after onCreate returns instead of during it.
        scrollGalleryView.post(new Runnable() {
            @Override
            public void run() {
                scrollGalleryView.scroll(currentPos);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detached so the watcher stops writing into items once the activity is being torn down.
        descriptionText.removeTextChangedListener(descriptionTextWatcher);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // currentPos changes before setText because the attached watcher fires on setText; it then
        // writes the new page's own description back into that page's item instead of overwriting
        // the previous item.
        currentPos = position;
        String text = items.get(currentPos).getDescription();
        descriptionText.setText(text);

        // Places the cursor after the existing text, so typing appends to it.
        if (!TextUtils.isEmpty(text)) {
            descriptionText.setSelection(text.length());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_caption_menu_white, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check returns the list as is, add returns it and asks for more, and delete drops the
        // shown item; each handled item returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_check:
                finishMedia(false);
                break;
            case R.id.menu_delete:
                removeItem();
                break;
            case R.id.menu_add:
                finishMedia(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void removeItem() {
        // The gallery and the list are trimmed at the same index so their positions stay aligned;
        // removing the last remaining item returns an empty list with add-more set.
        scrollGalleryView.removeItem(currentPos);
        items.remove(currentPos);

        if (items.isEmpty()) {
            finishMedia(true);
        }
    }

    private void finishMedia(boolean isAddMore) {
        // Reuses the launching intent as the result, so any extras it came with are returned along
        // with the edited list.
        Intent intent = getIntent();
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(EXTRA_MEDIA_LIST, items);
        bundle.putBoolean(EXTRA_ADD_MORE, isAddMore);

        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }
}
