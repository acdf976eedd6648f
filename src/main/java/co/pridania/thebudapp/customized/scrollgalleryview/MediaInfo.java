package co.pridania.thebudapp.customized.scrollgalleryview;

import co.pridania.thebudapp.customized.scrollgalleryview.loader.MediaLoader;

/**
 * One page of a ScrollGalleryView: the loader of its picture or video.
 */
public class MediaInfo {
    private final MediaLoader mLoader;

    private MediaInfo(MediaLoader loader) {
        mLoader = loader;
    }

    public static MediaInfo mediaLoader(MediaLoader loader) {
        return new MediaInfo(loader);
    }

    public MediaLoader getLoader() {
        return mLoader;
    }
}
