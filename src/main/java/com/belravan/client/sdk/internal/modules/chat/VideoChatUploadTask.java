/*
 * Compresses a chat video with ffmpeg through the native LoadJNI wrapper, then uploads the
 * re-encoded file through the facade's ApiProxy. doInBackground runs the encode on the RxJava io
 * scheduler while a separate thread polls the ffmpeg log and passes changed percentages to an
 * optional VideoCompressionProgress listener. A partial wake lock covers the encode, and a finally
 * block stops the polling thread and releases the lock. If the encode itself throws,
 * ChatMediaProxy.uploadFailed is called and no upload happens. The constructor sets the work
 * folder and log path that both threads rely on.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.util.Logger;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.puremvc.java.multicore.interfaces.IFacade;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VideoChatUploadTask {
    private ChatMessage chatMessage;
    private Context context;
    private Uri videoUri;
    private File destination;
    /**
     * Held weakly so this task does not keep the facade alive; both proxy lookups go through
     * get().
     */
    private WeakReference<IFacade> facadeWeakReference;
    private GroupId mGroupId;

    private Logger logger = new Logger(this);

    /**
     * App files directory with a trailing slash; ffmpeg gets it as its work folder, and the log
     * file lives there.
     */
    String workFolder = null;
    String vkLogPath = null;
    private VideoCompressionProgress mVideoCompressionProgress;

    public void setVideoCompressionProgress(VideoCompressionProgress videoCompressionProgress) {
        mVideoCompressionProgress = videoCompressionProgress;
    }

    public VideoChatUploadTask(ChatMessage chatMessage, File destination, Context context, IFacade facade, Uri videoUri, GroupId groupId) {
        this.context = context;
        this.destination = destination;
        this.facadeWeakReference = new WeakReference<IFacade>(facade);
        mGroupId = groupId;
        this.chatMessage = chatMessage;
        this.videoUri = videoUri;

        workFolder = context.getFilesDir().getAbsolutePath() + "/";
        Log.i("ffmpeg4android", "workFolder (license and logs location) path: " + workFolder);
        vkLogPath = workFolder + "vk.log";
    }


    /**
     * progress receives the whole-number percentages from the log poller, from 1 to 99, widened to
     * float.
     */
    interface VideoCompressionProgress {
        void progress(float progress);
        void error(String error);
    }

    /**
     * Compresses the video with ffmpeg and uploads the result, reporting progress
     * read from the ffmpeg log.
     */
    protected void doInBackground(Void... params)    {
        Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        }).subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
        // Polls the ffmpeg log every 300 ms, in parallel with the encode that runs on the io
        // scheduler. The loop exits when the calculator reports 100, when the encode ends, or
        // when something throws.
        final Thread mThread = new Thread() {
            private ProgressCalculator progressCalculator = new ProgressCalculator(vkLogPath);
            @Override
            public void run() {
                int curPr = 0;
                logger.d("Progress update started");
                while (true) {
                    try {
                        sleep(300);
                        int pr = progressCalculator.calcProgress();
                        // Zero is treated as not started yet, 100 is handled below, and a repeat
                        // of the last value is skipped; log readings 0, 12, 12, 47, 100 produce
                        // callbacks for 12 and 47 only.
                        if ((pr == 0) || (pr >= 100) || (curPr == pr)) {
                            // do nothing
                        } else {
                            if (mVideoCompressionProgress!=null) {
                                // curPr advances only when a listener is set, so without one
                                // nothing is recorded as reported.
                                curPr = pr;
                                logger.d("progress " + curPr);
                                mVideoCompressionProgress.progress(pr);
                            }

                        }
                        if (pr == 100) {
                            // Resets the calculator's internal state before the thread exits.
                            progressCalculator.initCalcParamsForNextInter();
                            break;
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        mVideoCompressionProgress.error(e.getMessage());
                        logger.d("threadmessage" + e.getMessage());
                        break;
                    }
                }
            }
        };
        // Emits a single item, so the body runs once on an io thread; the subscriber's handlers
        // ignore every event.
        Observable.just("").doOnNext(new Action1<String>() {
            @Override
            public void call(String s) {
                logger.d("- PhotoChatUploadTask - doInBackground");



                try {


                    // Removes the previous run's log so the poller does not read stale progress.
                    GeneralUtils.deleteFileUtil(workFolder + "/vk.log");
                    mThread.start();

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Keeps the CPU running while the screen is off, for as long as the encode
                    // lasts.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
                    logger.d("Acquire wake lock");
                    wl.acquire();

                    int appPicture1 = 1280;
                    int appPicture2 = 720;

                    // The -y flag overwrites an existing destination file; the output is scaled to
                    // 1280x720 at 25 fps with baseline H.264 and faststart.
                    String[] commandStr = {
                            "ffmpeg","-y",
                            "-i", videoUri.toString(),
                            "-strict", "experimental",
                            "-s", ""+appPicture1+"x"+appPicture2,
                            "-r", "25",
                            "-b", "1200k",
                            "-ab", "48000",
                            "-ac", "2",
                            "-ar", "22050",
                            "-aspect", "16:9",
                            "-profile:v", "baseline",
                            "-pix_fmt", "yuv420p",
                            "-movflags", "faststart",
                            destination.getPath()
                    };

                    LoadJNI vk = new LoadJNI();
                    // Separates a failed encode from a failure after it: if only the log copy
                    // throws, the error is still reported but the upload below still runs.
                    boolean encoded = false;
                    try {

                        vk.run(commandStr, workFolder, context);
                        encoded = true;
                        // copying vk.log (processing information) for viewing...
                        GeneralUtils.copyFileToFolder(vkLogPath, destination.getAbsolutePath());
                    } catch (Throwable e) {
                        if (mVideoCompressionProgress != null) {
                            mVideoCompressionProgress.error(e.getMessage());
                        }
                        logger.d("vk run exeption." + e.getMessage());
                        // A failed encode is not uploaded; the message is marked failed instead,
                        // so it can be sent again.
                        if (!encoded) {
                            ((ChatMediaProxy) facadeWeakReference.get().retrieveProxy("ChatMediaProxy")).uploadFailed(mGroupId, chatMessage);
                            return;
                        }
                    } finally {
                        // Runs on both success and failure; the isHeld check stops the lock from
                        // being released twice.
                        mThread.interrupt();
                        if(wl.isHeld()){
                            wl.release();
                        }else{
                            logger.d("Wake lock is already released, doing nothing");
                        }
                    }

                    // Points the upload at the encoded file, with a generic video MIME type.
                    GroupMediaToUpload groupMediaToUpload = new GroupMediaToUpload();
                    groupMediaToUpload.setMimeType("video/*");
                    groupMediaToUpload.setUri(destination.toString());

                    IApiProxy apiProxy = (IApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");
                    apiProxy.uploadMedia(chatMessage, groupMediaToUpload, mGroupId);
                } catch (Exception e) {
                    // Also reached when a proxy lookup or uploadMedia throws; the poller is
                    // stopped here because no finally block covers these steps.
                    mThread.interrupt();
                    if (mVideoCompressionProgress != null) {
                        mVideoCompressionProgress.error(e.getMessage());
                    }
                    logger.e("Error in uploading task for photo", e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {

                    }
                });
    }
}
