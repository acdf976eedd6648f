package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.interfaces.IPickImageCallback;
import co.pridania.thebudapp.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A screen with a part that lives while it is started (init and cleanup), that picks images and
 * videos from the gallery or the camera, and that sends the user back to registration when no
 * account is stored. A picked image is copied into the app's cache and handed to handleCrop with
 * its centred square.
 */
public abstract class BaseActivityExtension extends BaseActivity implements IPickImageCallback {
    protected static final int REQUEST_PICK_IMAGE = 4101;
    protected static final int REQUEST_TAKE_IMAGE = 4102;
    protected static final int REQUEST_PICK_VIDEO = 4103;

    private File mCameraOutputFile;

    protected abstract void init();

    protected abstract void cleanup();

    @Override
    protected void onStart() {
        super.onStart();
        init();
    }

    @Override
    protected void onStop() {
        cleanup();
        super.onStop();
    }

    /**
     * Without stored credentials the user is sent to registration and this screen closes.
     */
    protected void checkLoginAndFixIfNeeded() {
        if (!Utils.getSdkProxy().hasCredentials()) {
            ((App) getApplication()).moveToIntroduction();
            finish();
        }
    }

    @Override
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public void takeImage() {
        mCameraOutputFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through a content address that this app grants it, since it can
        // neither be handed a file address nor write into this app's cache by itself.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mCameraOutputFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_IMAGE);
    }

    public void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (data != null && data.getData() != null) {
                    onImagePicked(data.getData());
                }
                break;
            case REQUEST_TAKE_IMAGE:
                if (mCameraOutputFile != null) {
                    onImageWithPathPicked(Uri.fromFile(mCameraOutputFile));
                }
                break;
            case REQUEST_PICK_VIDEO:
                if (data != null && data.getData() != null) {
                    onVideoPicked(data.getData());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A gallery image: copied into the cache, then cropped to its centred square.
     */
    protected void onImagePicked(Uri imageUri) {
        try {
            File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(imageUri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            cropCentredSquare(file.getAbsolutePath());
        } catch (IOException | NullPointerException e) {
            mLogger.e("Can't read the picked image", e);
        }
    }

    /**
     * A camera image, already in a file: cropped to its centred square.
     */
    protected void onImageWithPathPicked(Uri imageUri) {
        cropCentredSquare(imageUri.getPath());
    }

    protected void onVideoPicked(Uri videoUri) {
    }

    protected void handleCrop(String path, CropSpec cropSpec) {
    }

    private void cropCentredSquare(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        if (side <= 0) {
            mLogger.e("Not an image: " + path);
            return;
        }
        PointF topLeft = new PointF((options.outWidth - side) / 2f, (options.outHeight - side) / 2f);
        handleCrop(path, new CropSpec(side, topLeft));
    }
}
