/*
 * Prepares one photo for upload on a background thread. It decodes the image from its content URI,
 * downsampled so its longer side fits a limit, compresses it to JPEG and hands the bytes and the
 * current sharing group's id to the API proxy's createPhoto. Cancellation is polled between
 * stages. The API proxy reports the network call it creates through onUploadCallCreated and clears
 * it through onUploadTaskCompleted. That shared call reference lets onCancelled cancel an upload
 * already under way.
 */
package com.belravan.client.sdk.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupPhotoToUpload;
import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.puremvc.java.multicore.interfaces.IFacade;

public class PhotoUploadTask extends AsyncTask<Void, Void, Void>
        implements IApiProxy.UploadTaskCompletionListener, isCancelledProvider {
    /**
     * Written by the API callbacks and read by onCancelled, which AsyncTask runs on the main
     * thread, so it is kept in an AtomicReference.
     */
    private final AtomicReference<Call> createPhotoCall = new AtomicReference<>();
    private IPhotoInfo photoInfo;
    private Context context;
    private int compressQuality;
    private int maxPhotoSideLength;
    /**
     * If the facade has been collected, get() returns null and the retrieveProxy calls throw a
     * NullPointerException, which doInBackground's catch logs, ending the task without an upload.
     */
    private WeakReference<IFacade> facadeWeakReference;
    private Logger logger = new Logger(this);
    /**
     * Read only in the log line before createPhoto.
     */
    private int helperIndex;

    public PhotoUploadTask(Context context, IFacade facade, IPhotoInfo photoInfo, int compressQuality, int maxPhotoSideLength) {
        this.context = context;
        this.photoInfo = photoInfo;
        this.compressQuality = compressQuality;
        this.maxPhotoSideLength = maxPhotoSideLength;

        facadeWeakReference = new WeakReference<>(facade);
    }

    public void setHelperIndex(int helperIndex) {
        this.helperIndex = helperIndex;
    }

    @Override
    public boolean getIsCancelled(String messageOnCancelled) {
        // Lets the static getResizedBitmap poll this task's cancellation; the given message is
        // logged only when the task is cancelled.
        boolean isCancelled = isCancelled();
        if (isCancelled) {
            logger.d(messageOnCancelled);
        }
        return isCancelled;
    }

    @Override
    protected Void doInBackground(Void... params) {
        logger.d("-doInBackground has started-");
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            // Cancellation is checked at the start, after decoding and after compressing, so a
            // cancelled task skips the next costly stage; each exit returns null without
            // uploading.
            if (isCancelled()) {
                logger.d("-doInBackground has cancelled- isCancelled on start of doInBackground");
                return null;
            }

            Uri photoUri = photoInfo.getPhotoUri(context);

            Bitmap bitmap =  getResizedBitmap(photoUri, context, maxPhotoSideLength, this, logger);
            if (isCancelled()) {
                logger.d("-doInBackground has cancelled- isCancelled after creating bitmap");
                return null;
            }
            // getResizedBitmap returns null on cancellation, on any exception or when decoding
            // fails, so all of these end the task here.
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            logger.d("-doInBackground created bitmap");

            byteArrayOutputStream = new ByteArrayOutputStream();
            // compressQuality is passed to Bitmap.compress, which takes 0 to 100 for JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, byteArrayOutputStream);

            byte[] content = byteArrayOutputStream.toByteArray();

            logger.i("-compressed size of photo to upload is = " + content.length);

            if (isCancelled()) {
                logger.d("-doInBackground has cancelled- isCancelled after compressing photo");
                return null;
            }

            GroupPhotoToUpload photoToUpload = new GroupPhotoToUpload();

            photoToUpload.setType(SharedPhoto.SharedPhotoType.SHARED_PHOTO_SMALL);
            photoToUpload.setPhotoInfo(photoInfo);
            SdkProxy sdkProxy = (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");

            GroupId groupId = sdkProxy.getSharingSessionStateMachine().getGroupId();
            // With no current group, or a silence group id, the compressed bytes are dropped and
            // nothing is uploaded.
            if (groupId == null || groupId.isSilenceGroupId()) {
                logger.d("-doInBackground return null - groupId is silence");
                return null;
            }
            photoToUpload.setPhotoBytes(content);
            IApiProxy apiProxy = (IApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");
            logger.d("-createPhoto api request going to be started at index " + helperIndex);
            // The task is passed as a weak reference so the API proxy can call back
            // onUploadCallCreated and onUploadTaskCompleted without holding the task itself.
            apiProxy.createPhoto(photoToUpload, groupId, new WeakReference<>(this));
        } catch (Exception e) {
            // Any exception, such as a missing proxy, is logged as a warning and the task ends
            // with no upload.
            logger.w("Error in uploading task for photo", e);
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ee) {
                    logger.e("Error closing photo output stream", ee);
                }
            }
        }
        return null;
    }

    /**
     * Decodes in two passes over the same URI, first bounds only, then pixels at the computed
     * sample size. It returns null when cancelled, on any exception, or when the decoder yields
     * none. The provider and logger may each be null.
     */
    public static Bitmap getResizedBitmap(Uri photoUri, Context context, int maxPhotoSideLength, isCancelledProvider isCancelledProvider, Logger logger) {
        InputStream fileStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            if (isCancelledProvider != null && isCancelledProvider.getIsCancelled("-doInBackground has cancelled- isCancelled on start of doInBackground")) {
                return null;
            }

            fileStream = contentResolver.openInputStream(photoUri);
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // returns no bitmap.
            bmpFactoryOptions.inJustDecodeBounds = true;
            if (logger != null) {
                logger.d("-has to load photo at uri - " + photoUri);
            }
            Bitmap bmp = BitmapFactory.decodeStream(fileStream, null, bmpFactoryOptions);

            // If the bounds can't be read, outWidth and outHeight are -1, so biggerSide is not
            // above the limit and the sample size stays 1.
            int biggerSide = Math.max(bmpFactoryOptions.outHeight, bmpFactoryOptions.outWidth);

            if (logger != null) {
                logger.d("-photo to upload has size: h=" + bmpFactoryOptions.outHeight + " w=" + bmpFactoryOptions.outWidth);
            }

            // The sample size is the smallest power of two not below the longer side over the
            // limit (the decoder rounds other values down to a power of two), e.g. 4000 x 3000
            // with a limit of 1024 gives 4000 / 1024 = 3.9, so 4. At or under the limit it stays
            // 1.
            int sampleSize = 1;
            if (biggerSide > maxPhotoSideLength) {
                double realSampleSize = (double) biggerSide / maxPhotoSideLength;
                while (sampleSize < realSampleSize) {
                    sampleSize *= 2;
                }
            }
            if (logger != null) {
                logger.d("-doInBackground out photos sample size is = " + sampleSize);
            }
            if (isCancelledProvider != null && isCancelledProvider.getIsCancelled("-doInBackground has cancelled- isCancelled after getting photo size")) {
                return null;
            }
            // The first decode consumed the stream, so it is closed and the URI reopened for the
            // pixel pass.
            closeInputStream(fileStream, logger);

            fileStream = contentResolver.openInputStream(photoUri);
            bmpFactoryOptions.inJustDecodeBounds = false;
            // For example, 4000 x 3000 at sample size 4 decodes to about 1000 x 750.
            bmpFactoryOptions.inSampleSize = sampleSize;

            bmp = BitmapFactory.decodeStream(fileStream, null, bmpFactoryOptions);

            return bmp;

        } catch (Exception e) {
            if (logger != null) {
                logger.w("Error opening InputStream for photo ", e);
            }
        } finally {
            // Closes whichever stream is current, including the first one when an exception came
            // before it was replaced.
            closeInputStream(fileStream, logger);
        }
        return null;
    }

    /**
     * A null stream is ignored, and an IOException on close is logged, when a logger is given,
     * rather than thrown.
     */
    private static void closeInputStream(InputStream fileStream, Logger logger) {
        try {
            if (fileStream != null) {
                fileStream.close();
            }
        } catch (IOException e) {
            if (logger != null) {
                logger.e("Error closing photo input stream ", e);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        logger.d("-photo upload task onPostExecute called-");
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        logger.d("-photo upload task onCancelled called-");
        // Cancels the createPhoto call recorded by onUploadCallCreated, if any, so cancelling the
        // task also stops an upload already started.
        ApiUtil.cancelOperation(createPhotoCall, "CreatePhoto", logger);
    }

    @Override
    public void onUploadCallCreated(Call call) {
        createPhotoCall.set(call);
    }

    @Override
    public void onUploadTaskCompleted(Call call, boolean isSuccess) {
        // Cleared on completion, success or not, so a later onCancelled has no finished call to
        // cancel.
        createPhotoCall.set(null);
    }
}
