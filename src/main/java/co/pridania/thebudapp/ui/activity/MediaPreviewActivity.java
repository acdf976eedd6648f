/*
 * Shows the images and videos from a list of chat messages as a swipeable full-screen gallery. It
 * starts at a given page and has a top bar with sender and relative time, plus a share button.
 * Messages of other media types are dropped so that a page index is also a list index. Video
 * thumbnails loaded through VideoImageLoader use this activity as their memory cache through
 * LruCacheImp. The current page is kept in position, which onPageSelected updates through
 * setTopBar and which is saved across recreation.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.scrollgalleryview.MediaInfo;
import co.pridania.thebudapp.customized.scrollgalleryview.ScrollGalleryView;
import co.pridania.thebudapp.util.PicassoImageLoader;
import co.pridania.thebudapp.util.VideoImageLoader;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class MediaPreviewActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        VideoImageLoader.LruCacheImp {

    /**
     * Intent key for the ArrayList of ChatMessage to preview.
     */
    public static final String EXTRA_MEDIA = "extra_media";
    /**
     * Intent key for the starting page index, defaulting to 0. The same key stores the current
     * page in saved state.
     */
    public static final String EXTRA_MEDIA_POSITION = "extra_media_position";
    /**
     * Held per instance, so each instance keeps its own list.
     */
    private ArrayList<ChatMessage> chatMessages;
    private TextView userName;
    /**
     * Index of the page now shown, into the filtered chatMessages. The share button and the
     * deferred scroll both read it.
     */
    private int position;
    /**
     * Bitmap cache measured in kilobytes; see sizeOf below.
     */
    private LruCache<String,Bitmap> mMemoryCache;

    private ScrollGalleryView scrollGalleryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_media_activity);
        userName = (TextView) findViewById(R.id.user_name);
        chatMessages = getIntent().getParcelableArrayListExtra(EXTRA_MEDIA);
        position = getIntent().getIntExtra(EXTRA_MEDIA_POSITION,0);
        // After recreation the saved page wins over the one from the intent.
        if(savedInstanceState!=null){
            position = savedInstanceState.getInt(EXTRA_MEDIA_POSITION);
        }
        final List<MediaInfo> infos = new ArrayList<>(chatMessages.size());
        // Heap limit in kilobytes, and the cache gets one eighth of it. Example: a 256 MB limit is
        // 262144 KB, which gives a cacheSize of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Reports size in KB so it matches the cacheSize units. Example: a 1024x768
                // ARGB_8888 bitmap is 3145728 bytes, which counts as 3072.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Only images and videos become pages; chatMessages is narrowed to those so a page index
        // equals a chatMessages index.
        final ArrayList<ChatMessage> pageMessages = new ArrayList<>(chatMessages.size());
        for (ChatMessage chatMessage : chatMessages) {
            if(chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE){
                infos.add(MediaInfo.mediaLoader(new PicassoImageLoader(chatMessage.getLocalUrl(),
                        true)));
                pageMessages.add(chatMessage);
            }else if(chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO){
                infos.add(MediaInfo.mediaLoader(new VideoImageLoader(chatMessage.getLocalUrl(), this)));
                pageMessages.add(chatMessage);
            }


        }
        // From here on chatMessages holds only the paged messages.
        chatMessages = pageMessages;
        scrollGalleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery_view);
        scrollGalleryView
                .setThumbnailSize(200)
                .setZoom(true)
                .setFragmentManager(getSupportFragmentManager())
                .addMedia(infos)
                .setCurrentItem(position)
                .addOnPageChangeListener(this);
        // Fills the top bar for the starting page, because onPageSelected only fires on later page
        // changes.
        setTopBar(position);
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads position at click time, so the page currently shown is shared. Only image
                // and video messages build an intent, with a fixed image/jpeg or video/mp4 type
                // and the local URL as the stream.
                ChatMessage chatMessage = chatMessages.get(position);
                if(chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE){
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(chatMessage.getLocalUrl()));
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent,
                            getResources().getText(R.string.send_to)));
                }else if(chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO){
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(chatMessage.getLocalUrl()));
                    shareIntent.setType("video/mp4");
                    startActivity(Intent.createChooser(shareIntent,
                            getResources().getText(R.string.send_to)));
                }
            }
        });

        // Posting queues the scroll on the view's message queue, so it runs after onCreate
        // returns.
        scrollGalleryView.post(new Runnable() {
            @Override
            public void run() {
                scrollGalleryView.scroll(position);
            }
        });
    }
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Keeps the current page so onCreate can restore it.
        outState.putInt(EXTRA_MEDIA_POSITION, position);
        super.onSaveInstanceState(outState);
    }

    /**
     * With an empty list nothing changes, including position. Otherwise it stores the page and
     * fills media_details with the sender name and relative time.
     */
    private void setTopBar(int position){
        if(!chatMessages.isEmpty()){
            this.position = position;
            ChatMessage chatMessage = chatMessages.get(position);
            String name = chatMessage.getSenderName();
            String time = getTimeText(chatMessage.getDate(),System.currentTimeMillis());
            userName.setText(String.format(getString(R.string.media_details),name,time));
        }
    }
    /**
     * Gaps under 10000 ms give the "now" string, and so does a date in the future, since that gap
     * is negative. Larger gaps use DateUtils with a 10 ms minimum resolution. Example: a message 5
     * s old shows "now" and one 3 minutes old shows a relative span.
     */
    private String getTimeText(long time, long currentTime) {
        final String timeText;
        long intervalAbsolute = currentTime - time;
        if (intervalAbsolute < 10000) {
            timeText = getString(R.string.now);
        } else {
            CharSequence relativeTimeSpanString = DateUtils
                    .getRelativeTimeSpanString(time, currentTime, 10L);
            timeText = relativeTimeSpanString.toString();
        }
        return timeText;
    }

    @Override
    public Bitmap getBitmapFromMemCache(final String key) {
        return mMemoryCache.get(key);
    }

    @Override
    public void addBitmapToMemoryCache(final String key,final Bitmap bitmap) {
        // An existing entry for the key is kept, and the new bitmap is not stored over it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // Keeps position and the top bar in step with swipes.
        setTopBar(position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }
}
