/*
 * Drives the flows that NativeToolKitCtr runs through PhotoCropActivity: a gallery pick with an
 * optional uCrop step, a camera capture gated by a permission request, and a contact pick. Each
 * test builds the PhotoCropActivity that was started, takes the activity it started for a result,
 * and feeds back a result as the system would. The outcome is the message sent to Unity, which is
 * read with Host.last. The int extra "action" selects the flow: 0 for gallery, 1 for camera and 2
 * for contact.
 */
package com.garrenia.nativetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.garrenia.nativetoolkit.ucrop.PhotoCropActivity;
import com.unity3d.player.Host;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickFlowsTest {
    private MainActivity main;

    @Before
    public void start() {
        main = Host.start().get();
    }

    /** The PhotoCropActivity that the last call started, created from its intent. */
    private PhotoCropActivity launchPicker(int action) {
        // Fails at once if another activity or another action was started. The -9 default makes a
        // missing extra fail as well.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getIntExtra("action", -9));
        return Robolectric.buildActivity(PhotoCropActivity.class, started).setup().get();
    }

    private static String pictures(Activity activity, String name) {
        // Builds a path in the app's external Pictures folder, where the picker writes its crop
        // and camera files.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + name;
    }

    @Test
    public void pickImageIsCroppedToTheAskedSizeOrCancelled() {
        // Width and height arrive as strings inside the JSON. Here 300 by 200 sets both the crop's
        // aspect ratio and its maximum output width.
        NativeToolKitCtr.pickImageFromGallery("{\"_width\":\"300\",\"_height\":\"200\"}");
        PhotoCropActivity picker = launchPicker(0);
        assertEquals(300, picker.PicWidth);
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("Gallery", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri picked = Uri.parse("content://media/external/images/media/42");
        // With a positive size, the picked image goes to uCrop under REQUEST_CROP instead of being
        // reported at once.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(300f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(200f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(300, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));

        // A successful crop reports the fixed TEMP_CROP.jpg path in Pictures and finishes the
        // picker.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(pictures(picker, "TEMP_CROP.jpg"), Host.last("NativeToolkit", "OnPickImage"));
        assertTrue(picker.isFinishing());

        // Leaving the crop screen reports a cancel.
        NativeToolKitCtr.pickImageFromGalleryPermmison();
        picker = launchPicker(0);
        chooser = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", Host.last("NativeToolkit", "OnPickImage"));
    }

    @Test
    public void pickImageUncroppedReportsThePickedFileAndCancelReportsCancelled() {
        // A size of -1 skips the crop, and the path of the picked file URI is reported directly.
        NativeToolKitCtr.pickImageFromGallery("{\"_width\":\"-1\",\"_height\":\"-1\"}");
        PhotoCropActivity picker = launchPicker(0);
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/a.png"))));
        assertEquals("/sdcard/DCIM/a.png", Host.last("NativeToolkit", "OnPickImage"));

        NativeToolKitCtr.pickImageFromGalleryPermmison();
        picker = launchPicker(0);
        chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Cancelling the chooser itself reports "Cancelled" as well.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", Host.last("NativeToolkit", "OnPickImage"));
    }

    @Test
    public void cameraShotAsksPermissionThenCompressesTheCapture() throws Exception {
        // Without camera permission the call only requests it, using request code 10003. The
        // picker starts only once MainActivity receives the grant.
        NativeToolKitCtr.takeCameraShot("{\"_width\":\"-1\",\"_height\":\"-1\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(10003, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A camera activity is registered so that the ACTION_IMAGE_CAPTURE intent can resolve, and
        // the permission result is then delivered by hand.
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.camera", "com.camera.Shot"));
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.camera", "com.camera.Shot"), camera);
        main.onRequestPermissionsResult(10003, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        PhotoCropActivity picker = launchPicker(1);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write Pictures/image.jpg, passed as a file provider content URI
        // rather than a file path.
        assertEquals("content://com.ellania.pro.fileprovider/external_files/Pictures/image.jpg", output.toString());

        // The camera writes a large photo; it comes back scaled to fit 2048 x 2048.
        String photo = pictures(picker, "image.jpg");
        // Writes a 4096 x 1024 JPEG where the camera would. Scaling by 2048 / 4096 = 0.5 gives
        // 2048 x 512, which keeps the aspect ratio.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4096, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The capture result carries no data intent, so the picker reads the file it named as
        // output.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(photo, Host.last("NativeToolkit", "OnPickImage"));
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(photo, size);
        assertEquals(2048, size.outWidth);
        assertEquals(512, size.outHeight);
    }

    @Test
    public void pickContactReportsTheChosenContactOrTheCancel() throws Exception {
        NativeToolKitCtr.pickContact("{}");
        PhotoCropActivity picker = launchPicker(2);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri contact = Uri.parse("content://com.android.contacts/data/17");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        row.setResults(new Object[][] {{"Ada", "+44 20 7946 0000"}});
        // The cursor is bound to the picker's own resolver under the picked URI, so the query made
        // on the result reads this row.
        shadowOf(picker.getContentResolver()).setCursor(contact, row);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        JSONObject chosen = new JSONObject(Host.last("NativeToolkit", "OnPickContactFinished"));
        assertEquals("Ada", chosen.getString("name"));
        assertEquals("+44 20 7946 0000", chosen.getString("number"));
        assertTrue(picker.isFinishing());

        NativeToolKitCtr.pickContact("{}");
        picker = launchPicker(2);
        pick = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancel is sent as JSON whose cancelled value is the string "true", not a boolean.
        assertEquals("{\"cancelled\":\"true\"}", Host.last("NativeToolkit", "OnPickContactFinished"));
        assertNotNull(picker);
    }
}
