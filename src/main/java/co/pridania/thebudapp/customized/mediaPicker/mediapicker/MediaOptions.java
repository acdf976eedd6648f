/*
 * Immutable picker settings built by the nested Builder, whose values the private constructor
 * copies. The class is Serializable so it fits in a fragment's argument Bundle, as
 * MediaPickerFragment.newInstance stores it. A single flag picks photos or videos, so exactly one
 * of canSelectPhoto and canSelectVideo is true.
 */
package co.pridania.thebudapp.customized.mediaPicker.mediapicker;

import java.io.Serializable;

/**
 * What a MediaPickerFragment offers: photos or videos, and whether several may be picked.
 */
public class MediaOptions implements Serializable {
    private final boolean mCanSelectMultiPhoto;
    private final boolean mCanSelectMultiVideo;
    /**
     * The only kind flag: false means photos, true means videos; a fresh builder gives photos.
     */
    private final boolean mSelectVideo;
    private final boolean mShowWarningBeforeRecordVideo;

    private MediaOptions(Builder builder) {
        mCanSelectMultiPhoto = builder.mCanSelectMultiPhoto;
        mCanSelectMultiVideo = builder.mCanSelectMultiVideo;
        mSelectVideo = builder.mSelectVideo;
        mShowWarningBeforeRecordVideo = builder.mShowWarningBeforeRecordVideo;
    }

    public boolean canSelectMultiPhoto() {
        return mCanSelectMultiPhoto;
    }

    public boolean canSelectMultiVideo() {
        return mCanSelectMultiVideo;
    }

    public boolean canSelectVideo() {
        return mSelectVideo;
    }

    /**
     * Derived from the same flag rather than stored, so photo and video can never both be on or
     * both be off.
     */
    public boolean canSelectPhoto() {
        return !mSelectVideo;
    }

    /**
     * Whether several items of the offered kind may be picked.
     */
    public boolean canSelectMultiple() {
        // With selectVideo, canSelectMultiPhoto(true) and canSelectMultiVideo(false), this returns
        // false: the photo setting is ignored while videos are offered.
        return mSelectVideo ? mCanSelectMultiVideo : mCanSelectMultiPhoto;
    }

    public boolean isShowWarningBeforeRecordVideo() {
        return mShowWarningBeforeRecordVideo;
    }

    /**
     * Each build() makes options of its own, so one builder can make several of them.
     */
    public static class Builder {
        /**
         * Every flag starts false: a single photo, with no warning before recording.
         */
        private boolean mCanSelectMultiPhoto;
        private boolean mCanSelectMultiVideo;
        private boolean mSelectVideo;
        private boolean mShowWarningBeforeRecordVideo;

        public Builder canSelectMultiPhoto(boolean canSelectMulti) {
            mCanSelectMultiPhoto = canSelectMulti;
            return this;
        }

        public Builder canSelectMultiVideo(boolean canSelectMulti) {
            mCanSelectMultiVideo = canSelectMulti;
            return this;
        }

        /**
         * selectPhoto and selectVideo write the same flag, so the last of them called wins.
         */
        public Builder selectPhoto() {
            mSelectVideo = false;
            return this;
        }

        public Builder selectVideo() {
            mSelectVideo = true;
            return this;
        }

        public Builder setShowWarningBeforeRecordVideo(boolean show) {
            mShowWarningBeforeRecordVideo = show;
            return this;
        }

        public MediaOptions build() {
            // The constructor copies the values, so later builder calls do not change options
            // already built.
            return new MediaOptions(this);
        }
    }
}
