/*
 * Holds the state of one sharing session in a group: the sharing user, a paused flag, the shared
 * photo or live video, and the pan/zoom view of the picture. from() builds it from a decoded
 * key/value body and chooses photo or video by the media_type text. The copy constructor
 * round-trips through a temporary Parcel, so writeToParcel and initFieldsFromParcel serve both
 * Parcel transport and copying and must stay in step. The user, paused flag, photo and video sit
 * in atomic holders, while the pan/zoom values are plain fields.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.picture.IPhotoPanZoomInfo;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Object containing information about things shared by one of users in Group. This
 * object contains info about 1 format of content that be shared.
 */

public class SharedMediaInfo implements Parcelable, IPhotoPanZoomInfo {

    public static final float ZOOM_SCALE_ZERO = 0.0f;
    /**
     * Delegates to initFieldsFromParcel so that Parcel reads and the copy constructor share one
     * read order.
     */
    public static final Creator<SharedMediaInfo> CREATOR = new Creator<SharedMediaInfo>() {
        @Override
        public SharedMediaInfo createFromParcel(final Parcel source) {
            final SharedMediaInfo sharedMediaInfo = new SharedMediaInfo();
            initFieldsFromParcel(source, sharedMediaInfo);
            return sharedMediaInfo;
        }

        @Override
        public SharedMediaInfo[] newArray(final int size) {
            return new SharedMediaInfo[size];
        }
    };
    /**
     * Default pan/zoom center; new instances share this one PointF object until
     * setPicturePanZoomCenter replaces it.
     */
    public static final PointF POINT_ZERO = new PointF(0, 0);
    /**
     * Each get or set on these holders is atomic on its own, but updating several of them together
     * is not one atomic step.
     */
    private final AtomicReference<UserId> userId = new AtomicReference<>();
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicReference<SharedPhoto> sharedPhoto = new AtomicReference<>();
    private final AtomicReference<SharedVideo> sharedVideo = new AtomicReference<>();

    private float picturePanZoomScale = ZOOM_SCALE_ZERO;
    private PointF picturePanZoomCenter = SharedMediaInfo.POINT_ZERO;

    public SharedMediaInfo() {

    }

    /**
     * Writes the source into a pooled Parcel, rewinds it to position 0 so reading starts at the
     * first field, reads it into this object and returns the Parcel to the pool. A null source
     * throws.
     */
    public SharedMediaInfo(SharedMediaInfo sourceSharedMediaInfo) {
        final Parcel rawCopy = Parcel.obtain();
        sourceSharedMediaInfo.writeToParcel(rawCopy, 0);
        rawCopy.setDataPosition(0);
        initFieldsFromParcel(rawCopy, this);
        rawCopy.recycle();
    }

    public UserId getUserId() {
        return userId.get();
    }

    public void setUserId(final UserId userId) {
        this.userId.set(userId);
    }

    public boolean isPaused() {
        return this.paused.get();
    }

    public void setPaused(final boolean paused) {
        this.paused.set(paused);
    }

    public SharedPhoto getSharedPhoto() {
        return sharedPhoto.get();
    }

    public void setSharedPhoto(final SharedPhoto sharedPhoto) {
        this.sharedPhoto.set(sharedPhoto);
    }

    public SharedVideo getSharedVideo() {
        return sharedVideo.get();
    }

    public void setSharedVideo(final SharedVideo sharedVideo) {
        this.sharedVideo.set(sharedVideo);
    }

    @Override
    public PointF getPicturePanZoomCenter() {
        return this.picturePanZoomCenter;
    }

    @Override
    public float getPicturePanZoomScale() {
        return this.picturePanZoomScale;
    }

    public void setPicturePanZoomScale(final float picturePanZoomScale) {
        this.picturePanZoomScale = picturePanZoomScale;
    }

    public void setPicturePanZoomCenter(final PointF panZoomCenter) {
        this.picturePanZoomCenter = panZoomCenter;
    }

    /**
     * Returns null for a null or empty body. For example, a body with paused true, a non-empty
     * user_id and media_type "LiveVideo" gives a paused object whose video carries that user id.
     * The media type is matched case-insensitively, and an unknown or missing type leaves both
     * photo and video null.
     */
    public static SharedMediaInfo from(final Map<String, Object> sharedMediaInfoBody) {
        SharedMediaInfo sharedMediaInfo = null;

        if (sharedMediaInfoBody != null && sharedMediaInfoBody.size() > 0) {
            sharedMediaInfo = new SharedMediaInfo();

            final boolean isPaused = StructContentUtil.getBoolean(sharedMediaInfoBody, "paused");
            sharedMediaInfo.setPaused(isPaused);

            // An empty user_id is treated like a missing one and leaves the user unset.
            final String sharedMediaUserId = StructContentUtil.getString(sharedMediaInfoBody,
                                                                         "user_id");
            if (!Strings.isNullOrEmpty(sharedMediaUserId)) {
                final UserId userId = new UserId();
                userId.setIdentifier(sharedMediaUserId);
                sharedMediaInfo.setUserId(userId);
            }

            final String mediaType_ = StructContentUtil.getString(sharedMediaInfoBody,
                                                                  "media_type");
            if (!Strings.isNullOrEmpty(mediaType_)) {
                final SharedMediaType mediaType = SharedMediaType.getEnum(mediaType_);

                if (mediaType == SharedMediaType.SHARED_MEDIA_PHOTO) {
                    final Map<String, Object> sharedPhotoBody =
                            StructContentUtil.getMap(sharedMediaInfoBody, "photo");
                    if (sharedPhotoBody != null && sharedPhotoBody.size() > 0) {
                        final SharedPhoto sharedPhoto = SharedPhoto.from(sharedPhotoBody);
                        sharedMediaInfo.setSharedPhoto(sharedPhoto);
                    }
                    // When the body names no sharer, the photo's own user stands in, so
                    // isSharingSessionStarted can still be true.
                    if (sharedMediaInfo.getUserId() == null &&
                            sharedMediaInfo.getSharedPhoto() != null) {
                        sharedMediaInfo.setUserId(sharedMediaInfo.getSharedPhoto().getUserId());
                    }

                    // View arguments are read only for photos; a video ignores them.
                    final Map<String, Object> photoArgs =
                            StructContentUtil.getMap(sharedMediaInfoBody, "view_args");
                    if (photoArgs != null && photoArgs.size() > 0) {
                        sharedMediaInfo.setPictureCoordinatesFromArgs(photoArgs);
                    }
                }
                else if (mediaType == SharedMediaType.SHARED_MEDIA_LIVE_VIDEO) {
                    // A live video has no body of its own and takes only the user id read above,
                    // which stays null if user_id was absent.
                    final SharedVideo sharedVideo = new SharedVideo();
                    sharedVideo.setUserId(sharedMediaInfo.getUserId());
                    sharedMediaInfo.setSharedVideo(sharedVideo);
                }

            }
        }
        return sharedMediaInfo;
    }

    /**
     * Each value arrives as a string, and -1 marks a missing value, which leaves the current
     * setting in place. The center changes only when both x and y are present: x "0.5" with y
     * missing keeps the old center, while zoom_scale "2" sets the scale to 2. A real value of -1
     * is ignored the same way, and non-numeric text throws NumberFormatException.
     */
    public void setPictureCoordinatesFromArgs(final Map<String, Object> args) {
        if (args != null && args.size() > 0) {
            final String xCenter = StructContentUtil.getString(args, "x_center");
            final String yCenter = StructContentUtil.getString(args, "y_center");
            final String zoomScale = StructContentUtil.getString(args, "zoom_scale");
            final float x = xCenter != null ? Float.parseFloat(xCenter) : -1;
            final float y = yCenter != null ? Float.parseFloat(yCenter) : -1;
            if (x != -1 && y != -1) {
                this.picturePanZoomCenter = new PointF(x, y);
            }
            final float scale = zoomScale != null ? Float.parseFloat(zoomScale) : -1;
            if (scale != -1) {
                this.picturePanZoomScale = scale;
            }
        }
    }

    /**
     * If both a photo and a video are set, the photo wins.
     */
    public SharedMediaType activeSharedMediaType() {
        SharedMediaType sharedMediaType = SharedMediaType.SHARED_MEDIA_NOT_DEFINED;

        if (getSharedPhoto() != null) {
            sharedMediaType = SharedMediaType.SHARED_MEDIA_PHOTO;
        }
        else if (getSharedVideo() != null) {
            sharedMediaType = SharedMediaType.SHARED_MEDIA_LIVE_VIDEO;
        }

        return sharedMediaType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The paused flag goes through writeValue as a boxed Boolean, which initFieldsFromParcel reads
     * back with readValue; the field order must match that method.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(userId.get(), flags);
        dest.writeValue(paused.get());
        dest.writeParcelable(sharedPhoto.get(), flags);
        dest.writeParcelable(sharedVideo.get(), flags);
        dest.writeFloat(picturePanZoomScale);
        dest.writeParcelable(picturePanZoomCenter, flags);
    }

    /**
     * Fills every field through its setter, in the order writeToParcel writes them.
     */
    public static void initFieldsFromParcel(final Parcel source,
                                            final SharedMediaInfo sharedMediaInfoDataObject) {
        sharedMediaInfoDataObject.setUserId(source.<UserId> readParcelable(UserId.class
                                                                                   .getClassLoader()));
        sharedMediaInfoDataObject.setPaused((Boolean) source.readValue(Boolean.class
                                                                               .getClassLoader()));
        sharedMediaInfoDataObject.setSharedPhoto(source.<SharedPhoto> readParcelable(SharedPhoto
                                                                                             .class
                                                                                             .getClassLoader()));
        sharedMediaInfoDataObject.setSharedVideo(source.<SharedVideo> readParcelable(SharedVideo
                                                                                             .class
                                                                                             .getClassLoader()));
        sharedMediaInfoDataObject.setPicturePanZoomScale(source.readFloat());
        sharedMediaInfoDataObject.setPicturePanZoomCenter(source.<PointF> readParcelable(PointF
                                                                                                 .class
                                                                                                 .getClassLoader()));
    }

    /**
     * Each constant carries the text that from() matches against the media_type value.
     */
    public enum SharedMediaType {
        SHARED_MEDIA_NOT_DEFINED("not_defined"),
        SHARED_MEDIA_PHOTO("Photo"),
        SHARED_MEDIA_LIVE_VIDEO("LiveVideo"),
        ;

        private final String text;

        SharedMediaType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // NOT_DEFINED prints as an empty string, so getEnum can never match it by text and
            // only reaches it as the default.
            return this.text.equals("not_defined") ? "" : this.text;
        }

        /**
         * Matching ignores case, so "livevideo" gives SHARED_MEDIA_LIVE_VIDEO. Null, empty or
         * unknown text gives SHARED_MEDIA_NOT_DEFINED.
         */
        public static SharedMediaType getEnum(final String text) {
            SharedMediaType value = SHARED_MEDIA_NOT_DEFINED;

            if (!Strings.isNullOrEmpty(text)) {
                for (final SharedMediaType v : values()) {
                    if (v.toString().equalsIgnoreCase(text)) {
                        value = v;
                        break;
                    }
                }
            }
            return value;
        }
    }
}
