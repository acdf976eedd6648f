/*
 * Runs the photo side of a group sharing session. uploadPhotos starts one PhotoUploadTask per
 * photo, beginning with the selected index. Each task reports back through photoCreated or
 * photoCreationFailedForAssetWithInfo, which file the result by list index and post the
 * notification and the state machine call to the main thread. photoInfos, uploadTasks and
 * createdPhotos are guarded by the instance lock. A shared photo is looked for in the pictures
 * cache, then in a file under the cache directory, then fetched with OkHttp, and downloadCalls,
 * under its own lock, keeps the latest call per URL so it can be cancelled.
 */
package com.belravan.client.sdk.internal.sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.SettingsData;
import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.picture.IPictureLoadListener;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.internal.IPicturesCacheProxy;
import com.belravan.client.sdk.internal.ISharePhotosProxy;
import com.belravan.client.sdk.internal.PhotoUploadTask;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Uploads the photos of the sharing session (one PhotoUploadTask each, the selected photo first)
 * and remembers the shared photo the server created for each index. Shared photos of others are
 * downloaded to a folder in the cache directory and kept in the pictures cache.
 */
public class SharePhotosProxy extends Proxy implements ISharePhotosProxy {

    /**
     * Subfolder of the app cache directory; clearDownloadedPhotosFromDisk empties it.
     */
    private static final String DOWNLOADED_PHOTOS_FOLDER = "shared_photos";
    /**
     * JPEG quality used when the settings give no positive sharing quality.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 80;
    /**
     * Longest side in pixels used when the settings give no positive max width.
     */
    private static final int DEFAULT_MAX_PHOTO_SIDE_LENGTH = 1024;

    private final Logger logger = new Logger(this);
    private final Context context;
    /**
     * Every listener callback and notification is posted through this handler, so it runs on the
     * main thread whichever thread the upload task or OkHttp callback used.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Photos of the latest uploadPhotos call; a photo's position here is the index used in
     * createdPhotos and in notifications.
     */
    private final List<IPhotoInfo> photoInfos = new ArrayList<>();
    /**
     * Uploads in flight keyed by photo; an entry goes away when its task reports success or
     * failure, and all go on cancel.
     */
    private final Map<IPhotoInfo, PhotoUploadTask> uploadTasks = new HashMap<>();
    /**
     * Server-created photo per index; an index found here is never uploaded again.
     */
    private final Map<Integer, SharedPhoto> createdPhotos = new HashMap<>();
    /**
     * Latest call per URL, guarded by its own monitor rather than the instance lock.
     */
    private final Map<String, Call> downloadCalls = new HashMap<>();

    public SharePhotosProxy(Context context) {
        super(NAME);
        this.context = context;
    }

    private SdkProxy getSdkProxy() {
        // Looked up by name on each call, so the SdkProxy must be registered with the facade
        // before photoCreated posts its work.
        return (SdkProxy) getFacade().retrieveProxy("SdkProxy");
    }

    private File downloadedPhotosFolder() {
        return new File(context.getCacheDir(), DOWNLOADED_PHOTOS_FOLDER);
    }

    // -------------------------------------------------------------------------------------------
    // Upload

    /**
     * Starts an upload for every photo not uploaded yet, the selected one first.
     */
    public synchronized void uploadPhotos(List<IPhotoInfo> photos, int selectedIndex) {
        // The list is replaced, not merged, while createdPhotos keeps its entries by index, so
        // those indices are read against the new order.
        photoInfos.clear();
        photoInfos.addAll(photos);

        int compressQuality = DEFAULT_COMPRESS_QUALITY;
        int maxPhotoSideLength = DEFAULT_MAX_PHOTO_SIDE_LENGTH;
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
        SettingsData settingsData = configurationsProxy != null ? configurationsProxy.getSettingsData() : null;
        if (settingsData != null) {
            // The quality is a fraction of 1 or a percentage.
            float quality = settingsData.getSharingSmallPhotoQuality();
            if (quality > 0) {
                // Example: 0.85 becomes 85, 90 stays 90, 150 is capped to 100, and zero or a
                // negative value keeps the default.
                compressQuality = Math.min(100, Math.round(quality <= 1f ? quality * 100 : quality));
            }
            if (settingsData.getSharingPhotoMaxWidth() > 0) {
                // The float width is truncated, so 1280.7 gives 1280.
                maxPhotoSideLength = (int) settingsData.getSharingPhotoMaxWidth();
            }
        }

        // Example: four photos with selectedIndex 2 give the order 2, 0, 1, 3; an out-of-range
        // index such as -1 or 4 leaves the plain order 0 to 3.
        List<Integer> order = new ArrayList<>();
        if (selectedIndex >= 0 && selectedIndex < photos.size()) {
            order.add(selectedIndex);
        }
        for (int i = 0; i < photos.size(); i++) {
            if (i != selectedIndex) {
                order.add(i);
            }
        }
        for (int index : order) {
            IPhotoInfo photoInfo = photos.get(index);
            // Skips an index already created and a photo whose upload is still running, so a call
            // after a cancel with keepCreatedPhotos uploads only what is missing.
            if (createdPhotos.containsKey(index) || uploadTasks.containsKey(photoInfo)) {
                continue;
            }
            PhotoUploadTask task = new PhotoUploadTask(context, getFacade(), photoInfo, compressQuality, maxPhotoSideLength);
            task.setHelperIndex(index);
            // The entry is made while this synchronized method holds the lock, so photoCreated,
            // which needs the same lock, cannot handle this task before the entry exists.
            uploadTasks.put(photoInfo, task);
            // The shared thread pool lets uploads run side by side instead of one after another on
            // the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized SharedPhoto createdPhotoAtIndex(int index) {
        return createdPhotos.get(index);
    }

    @Override
    public void cancelUploadingPhotosAndClearCache(boolean keepCreatedPhotos) {
        synchronized (this) {
            for (PhotoUploadTask task : uploadTasks.values()) {
                // cancel(true) may interrupt a running task; every entry is dropped whether or not
                // its task had started.
                task.cancel(true);
            }
            uploadTasks.clear();
            // With keepCreatedPhotos true, the created photos and the photo list stay, so a later
            // uploadPhotos skips those indices.
            if (!keepCreatedPhotos) {
                createdPhotos.clear();
                photoInfos.clear();
            }
        }
    }

    @Override
    public void photoCreated(final SharedPhoto sharedPhoto, IPhotoInfo photoInfo) {
        final int index;
        synchronized (this) {
            uploadTasks.remove(photoInfo);
            // Matching uses IPhotoInfo equality; a photo no longer in the list, for example after
            // a cancel cleared it, is dropped with no notification.
            index = photoInfos.indexOf(photoInfo);
            if (index < 0) {
                return;
            }
            createdPhotos.put(index, sharedPhoto);
        }
        // Posted after the lock is released, so the notification and the state machine call run
        // later on the main thread, in that order.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sendNotification("SdkGroupSharingPhotoCreated", sharedPhoto);
                getSdkProxy().getSharingSessionStateMachine().photoCreatedAtIndex(index);
            }
        });
    }

    @Override
    public boolean photoCreationFailedForAssetWithInfo(IPhotoInfo photoInfo) {
        final int index;
        synchronized (this) {
            uploadTasks.remove(photoInfo);
            index = photoInfos.indexOf(photoInfo);
        }
        // Posts nothing and returns false when the photo is not in the current list.
        if (index >= 0) {
            notifyPhotoFailed(index);
        }
        return index >= 0;
    }

    @Override
    public boolean photoSharingFailedForPhotoAtIndex(int photoIndex) {
        // Returns true whatever the index.
        notifyPhotoFailed(photoIndex);
        return true;
    }

    private void notifyPhotoFailed(final int index) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sendNotification("SdkGroupSharingPhotoFailed", index);
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // Download

    @Override
    public void getSharedPhotoForPicture(final Picture picture, final IPictureLoadListener loadListener) {
        // A null picture or a null URL fails through the listener at once; otherwise the memory
        // cache is tried first, then the disk file, then the network.
        final String url = picture != null ? picture.getUrlString() : null;
        if (url == null) {
            deliver(loadListener, null);
            return;
        }
        final IPicturesCacheProxy cacheProxy = (IPicturesCacheProxy) getFacade().retrieveProxy(IPicturesCacheProxy.NAME);
        // A cache hit is still posted to the main thread, never delivered inline.
        Bitmap cached = cacheProxy != null ? cacheProxy.getPicture(url) : null;
        if (cached != null) {
            deliver(loadListener, cached);
            return;
        }
        // The name is the hex form of the URL's hash code, so the same URL maps to the same file
        // on every call.
        final File file = new File(downloadedPhotosFolder(), Integer.toHexString(url.hashCode()) + ".jpg");
        if (file.exists()) {
            // A file that does not decode falls through to a new download, which overwrites it.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                if (cacheProxy != null) {
                    cacheProxy.putPicture(url, bitmap);
                }
                deliver(loadListener, bitmap);
                return;
            }
        }
        Call call = httpClient.newCall(new Request.Builder().url(url).build());
        synchronized (downloadCalls) {
            // A second request for the same URL cancels the first; that call's callback then sees
            // isCanceled and delivers nothing, so only the newest listener is answered.
            Call previous = downloadCalls.put(url, call);
            if (previous != null) {
                previous.cancel();
            }
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                removeDownload(url, call);
                if (!call.isCanceled()) {
                    logger.w("shared photo download failed for " + url, e);
                    deliver(loadListener, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                removeDownload(url, call);
                Bitmap bitmap = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The body is streamed into the file and decoded from there, so the disk
                        // copy can serve later calls once the memory cache no longer holds the
                        // bitmap.
                        file.getParentFile().mkdirs();
                        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // Deletes a partly written file so the disk lookup does not pick it up.
                    file.delete();
                    logger.w("shared photo download failed for " + url, e);
                } finally {
                    response.close();
                }
                // A call cancelled mid-response may already have written the file; only caching
                // and delivery are skipped.
                if (call.isCanceled()) {
                    return;
                }
                // A non-2xx response, a missing body or an undecodable file leaves bitmap null,
                // which delivers onBitmapFailed.
                if (bitmap != null && cacheProxy != null) {
                    cacheProxy.putPicture(url, bitmap);
                }
                deliver(loadListener, bitmap);
            }
        });
    }

    private void removeDownload(String url, Call call) {
        synchronized (downloadCalls) {
            // Compares identity, so an older call's callback cannot remove a newer call registered
            // for the same URL.
            if (downloadCalls.get(url) == call) {
                downloadCalls.remove(url);
            }
        }
    }

    private void deliver(final IPictureLoadListener loadListener, final Bitmap bitmap) {
        // A null listener drops the result, though a download still fills the file and the cache.
        if (loadListener == null) {
            return;
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    loadListener.onBitmapLoaded(bitmap);
                } else {
                    loadListener.onBitmapFailed();
                }
            }
        });
    }

    @Override
    public void cancelDownloadingSharedPhotoForPicture(Picture picture) {
        if (picture == null || picture.getUrlString() == null) {
            return;
        }
        Call call;
        synchronized (downloadCalls) {
            // The entry is removed before cancelling, so the call's own callback finds nothing to
            // remove.
            call = downloadCalls.remove(picture.getUrlString());
        }
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void clearDownloadedPhotosFromDisk() {
        // listFiles gives null when the folder does not exist, which counts as nothing to delete;
        // the folder and the memory cache are left as they are.
        File[] files = downloadedPhotosFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    logger.w("could not delete downloaded photo " + file);
                }
            }
        }
    }
}
