/*
 * A page whose newInstance puts the medium and zoom flag straight into fields, not into arguments,
 * so a fragment the system recreates has a null mMediaInfo. onCreateView asks the loader to fill
 * the ImageView and hides the spinner on either callback. Pinch zoom scales the ImageView itself,
 * and mZoom carries the scale from one gesture to the next.
 */
package co.pridania.thebudapp.customized.scrollgalleryview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.scrollgalleryview.loader.MediaLoader;

/**
 * One page of a ScrollGalleryView: the medium at full size, a play mark on videos, a spinner
 * while it loads. With zoom on, a pinch scales the picture between 1x and 4x.
 */
public class GalleryImageFragment extends Fragment {
    /**
     * Upper bound for mZoom; the lower bound is 1.
     */
    private static final float MAX_ZOOM = 4f;

    private MediaInfo mMediaInfo;
    private boolean mZoomEnabled;
    /**
     * Current scale, where 1 means unzoomed; it lives only as long as this fragment instance.
     */
    private float mZoom = 1f;

    static GalleryImageFragment newInstance(MediaInfo mediaInfo, boolean zoomEnabled) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        fragment.mMediaInfo = mediaInfo;
        fragment.mZoomEnabled = zoomEnabled;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_image_fragment, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.gallery_image);
        final View progress = view.findViewById(R.id.gallery_progress);
        View play = view.findViewById(R.id.gallery_play);
        if (mMediaInfo == null) {
            // A page restored without its medium shows nothing.
            return view;
        }
        MediaLoader loader = mMediaInfo.getLoader();
        // The play mark is hidden for images and shown for anything else.
        play.setVisibility(loader.isImage() ? View.GONE : View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        loader.loadMedia(getActivity(), imageView, new MediaLoader.SuccessCallback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void OnError(Uri uri) {
                // The spinner is hidden on error too, so a failed page does not spin forever.
                progress.setVisibility(View.GONE);
            }
        });
        if (mZoomEnabled && loader.isImage()) {
            final ScaleGestureDetector detector = new ScaleGestureDetector(getActivity(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // The per-event factor multiplies the current zoom, and the result is
                            // clamped: 3.5 x 1.3 = 4.55 becomes 4, and 1.2 x 0.5 = 0.6 becomes 1.
                            mZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                            imageView.setScaleX(mZoom);
                            imageView.setScaleY(mZoom);
                            return true;
                        }
                    });
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    // With two fingers down, the parent is asked not to take the touch stream, so
                    // a pinch does not turn the page.
                    if (event.getPointerCount() > 1) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Consuming ACTION_DOWN keeps the rest of the gesture coming here; one-finger
                    // events at 1x are left unconsumed, and once zoomed they are consumed.
                    return event.getActionMasked() == MotionEvent.ACTION_DOWN
                            || event.getPointerCount() > 1 || mZoom > 1f;
                }
            });
        }
        return view;
    }
}
