/*
 * Runs one native pick flow for Unity and reports the outcome to the NativeToolkit object through
 * UnitySendMessage. onCreate reads an action code from the intent extras (0 gallery, 1 camera, 2
 * contact) and launches the matching picker. onActivityResult either replies at once or, for
 * images with a target size, hands the image to UCrop and replies when the crop returns. The photo
 * path, crop path and mPhotoUri carry state from the launch step to the result step. Every branch
 * that replies also finishes the activity.
 */
package com.garrenia.nativetoolkit.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dradelin.util.Debug;
import com.dradelin.util.ImageUtils;
import com.dradelin.util.UnityApplication;
import com.dradelin.util.Util;
import com.unity3d.player.UnityPlayer;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhotoCropActivity extends Activity {

    /**
     * Request codes for startActivityForResult; their values equal the action codes that onCreate
     * switches on, so 0, 1 and 2 mean gallery, camera and contact in both places.
     */
    private static int PICK_IMAGE = 0;
    private static int CAPTURE_PHOTO = 1;
    private static int PICK_CONTACT = 2;

    /**
     * Static, so it is computed once when the class loads, from the application context, and all
     * instances share it; onCreate recomputes it from the activity's own context. The camera
     * writes its image here and the capture result is read back from here.
     */
    private static String photoPath = UnityApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "image.jpg";

    private static final String TAG = "PhotoCropActivity";

    /**
     * URI of the camera output, set when the capture starts and replaced by the URI of the
     * compressed file after the capture returns.
     */
    private Uri mPhotoUri;

    /**
     * Destination of the UCrop output; after a successful crop this path is what Unity receives.
     */
    private String cropPath = UnityApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
            File.separator + "TEMP_CROP.jpg";

    /**
     * Target crop size in pixels, 256 when the extras omit it; -1 in either value skips cropping
     * and returns the picked image unchanged.
     */
    public int PicWidth = 256;
    public int PicHeight = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "image.jpg";
        cropPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "TEMP_CROP.jpg";

        // The launching intent must carry extras; getExtras() returns null when there are none.
        Bundle b = getIntent().getExtras();
        int action = b.getInt("action");
        PicWidth = b.getInt("width", PicWidth);
        PicHeight = b.getInt("height", PicHeight);

        // A recreated activity (after rotation or a process restore) gets the result of the picker
        // or camera that it already opened, so the flow is started only the first time.
        if (savedInstanceState == null) switch (action) {
            case 0: {
                pickFromGallery();
            }
            break;
            case 1: {
                startPhotoFromCamera();
            }
            break;
            case 2:
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT);
        }

        // On Android 11 and later the status bar is hidden through the insets controller and a
        // swipe can show it briefly; older versions use the FLAG_FULLSCREEN window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Window window = getWindow();
            window.setDecorFitsSystemWindows(false);
            View decorView = window.getDecorView();
            if (decorView != null) {
                final WindowInsetsController controller = decorView.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {//正常模式
            if (requestCode == PICK_IMAGE) {
                //CROP of photos from albums
                Uri uri = intent.getData();
                if (uri != null) {
                    // With no size limit the content URI is turned into a path by Util.getRealPath
                    // and sent without cropping.
                    if (PicWidth == -1 || PicHeight == -1) {   //传入参数为 -1  是不裁剪图片
                        UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", Util.getRealPath(this, uri));
                        finish();
                    } else {
                        startCrop(uri);
                    }
                } else {
                    // The value from Util.getId is passed to Toast as a string resource id.
                    Toast.makeText(this, Util.getId(this, "string", "take_photo_get_picture_failure_format"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (requestCode == CAPTURE_PHOTO) {
                try {
                    //CROP of current photos
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
                    File file = ImageUtils.compressImage(bitmap , photoPath, 2048, 2048);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        mPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    }else{
                        mPhotoUri = Uri.fromFile(file);
                    }
                    if (PicWidth == -1 || PicHeight == -1) {   //传入参数为 -1 是不裁剪图片
                        UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", Util.getRealPath(this, mPhotoUri));
                        finish();
                    } else {
                        startCrop(mPhotoUri);
                    }
                } catch (Exception e) {
                    Debug.Error(e.toString());
                    // No photo to report: Unity hears what a cancelled camera gives.
                    UnityPlayer.UnitySendMessage("NativeToolkit", "OnCameraFinished", "Cancelled");
                    finish();
                }
            } else if (requestCode == PICK_CONTACT) {
                Map<String, String> callbackMap = new HashMap<>();
                // Only the first row is read, with name and number in projection order. With no
                // row the map stays empty and Unity receives {}; with a row it receives an object
                // with name and number keys.
                try (Cursor cursor = getContentResolver().query(intent.getData(), new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        callbackMap.put("name", cursor.getString(0));
                        callbackMap.put("number", cursor.getString(1));
                    }
                }
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickContactFinished", new JSONObject(callbackMap).toString());
                finish();
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // UCrop wrote the cropped image to cropPath, so that path is the reply.
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", cropPath);
                finish();
            }
        } else {//模式走到这里的都是用户操作 或者 未知情况
            if (requestCode == PICK_IMAGE) {
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", "Cancelled");
            } else if (requestCode == CAPTURE_PHOTO) {
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnCameraFinished", "Cancelled");
            } else if(requestCode == PICK_CONTACT){
                Map<String, String> callbackMap = new HashMap<>();
                callbackMap.put("cancelled", "true");
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickContactFinished", new JSONObject(callbackMap).toString());
                finish();
            }else if (resultCode == UCrop.RESULT_ERROR) {
                Throwable cropError = UCrop.getError(intent);
                Log.e(TAG, "onActivityResult: requestCode RESULT_ERROR " + cropError.getMessage());
                deleteTempPhotoFile();/*裁剪失败删除临时文件*/
                Toast.makeText(this, Util.getId(this, "string", "pic_get_img_failed"), Toast.LENGTH_SHORT).show();
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", "Cancelled");
            } else if (requestCode == UCrop.REQUEST_CROP) {
                UnityPlayer.UnitySendMessage("NativeToolkit", "OnPickImage", "Cancelled");
            }
            // Ends every non-OK result, including result codes that match none of the branches
            // above.
            finish();
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/jpeg", "image/png", "image/bmp", "image/gif"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, getString(Util.getId(this, "string", "phoneGallery"))), PICK_IMAGE);
    }

    private void startPhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture only starts when some app can handle ACTION_IMAGE_CAPTURE; otherwise Unity
        // hears what a cancelled camera gives.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = new File(photoPath);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }

            if (photoFile != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    mPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                }else{
                    mPhotoUri = Uri.fromFile(photoFile);
                }

                // EXTRA_OUTPUT makes the camera app save the full image to photoPath instead of
                // returning a thumbnail, and the CAPTURE_PHOTO branch decodes that file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                startActivityForResult(intent, CAPTURE_PHOTO);
            }
        } else {
            UnityPlayer.UnitySendMessage("NativeToolkit", "OnCameraFinished", "Cancelled");
            finish();
        }
    }

    private void startCrop(Uri inputUri) {
        UCrop.Options options = new UCrop.Options();
        UCrop crop;
        File imgFile = null;

        try {
            imgFile = new File(cropPath);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (imgFile != null) {
            // Destination URI for UCrop, built from cropPath.
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = Uri.parse("file://" + cropPath);
            }else{
                uri = Uri.fromFile(imgFile);
            }

            crop = UCrop.of(inputUri, uri);
            // The aspect ratio comes from the target size: 256 by 256 gives 1:1, and 512 by 256
            // gives 2:1.
            crop.withAspectRatio(PicWidth, PicHeight);
        }else{
            return;
        }

        options.setAllowedGestures(3, 0, 3);
        // With an empty toolbar title, hidden bottom controls and no frame or grid, the screen
        // shows only the image under the dimmed layer.
        options.setToolbarTitle("");
        options.setCropFrameStrokeWidth(10);
        options.setMaxScaleMultiplier(5);
        options.setHideBottomControls(true);
        options.setShowCropGrid(false);
        options.setCircleDimmedLayer(false);
        options.setShowCropFrame(false);
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
        // The AA alpha byte in ARGB makes the dimmed layer translucent black.
        options.setDimmedLayerColor(Color.parseColor("#AA000000"));
        options.setToolbarColor(Color.parseColor("#000000"));
        options.setStatusBarColor(Color.parseColor("#000000"));
        options.setCropFrameColor(Color.parseColor("#ffffff"));

        // Caps the output at the target size, so a larger crop region is scaled down to at most
        // PicWidth by PicHeight; with 256 by 256 a 1000 by 1000 region comes back as 256 by 256.
        options.withMaxResultSize(PicWidth, PicHeight);

        crop.withOptions(options);
        // UCrop opens its own activity and reports back to onActivityResult with request code
        // UCrop.REQUEST_CROP.
        crop.start(this);
    }

    /**
     * Removes the crop output after a UCrop error; nothing happens when no regular file exists at
     * cropPath.
     */
    private void deleteTempPhotoFile() {
        File tempFile = new File(cropPath);
        if (tempFile.exists() && tempFile.isFile()) {
            tempFile.delete();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
