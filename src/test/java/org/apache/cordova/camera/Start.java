/*
 * Runs the screen once under Robolectric as a host app would, driven by system properties, and
 * prints what the host gets back. start builds the Intent from extras, grants any permission, and
 * builds the activity. It then alternates settle with the clicks named in taps, taking a
 * screenshot before the first click and after the last. report reads the result from Robolectric's
 * shadows and prints the file's size, format, EXIF tags and any MediaStore inserts.
 */
package org.apache.cordova.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen in its host (Robolectric, over the stand-in camera) as a host app does:
 * -Dextras="quality=60,saveToPhotoAlbum=true,..." go into the start Intent, -Dgrant=PERMISSION
 * grants a permission, -Dtaps="btnShutter,btnUse" clicks those views in order. It prints what the
 * host app receives and writes screenshots before the first tap and after the last one under target/.
 * Not part of the test run: mvn -B -q test -Dtest=Start ...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private InAppCameraActivity activity;

    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.isBlank()) continue;
            // Splits at the first = only, so a value may itself hold =; a pair with no = fails at
            // kv[1].
            String[] kv = pair.split("=", 2);
            String value = kv[1].trim();
            // true and false become boolean extras; every other value must parse as an int or
            // NumberFormatException ends the run.
            if (value.equals("true") || value.equals("false")) intent.putExtra(kv[0].trim(), Boolean.parseBoolean(value));
            else intent.putExtra(kv[0].trim(), Integer.parseInt(value));
        }
        String grant = System.getProperty("grant", "");
        // The name is prefixed with android.permission., so -Dgrant=CAMERA grants
        // android.permission.CAMERA.
        if (!grant.isBlank()) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + grant.trim());

        activity = Robolectric.buildActivity(InAppCameraActivity.class, intent).setup().get();
        settle();
        screenshot("start-before.png");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isBlank()) continue;
            // Taps are view id resource names; an unknown name gives id 0 and a null view, printed
            // as nothing to click.
            View target = activity.findViewById(activity.getResources().getIdentifier(tap.trim(), "id", activity.getPackageName()));
            // The same note appears when performClick returns false, meaning the view had no click
            // listener.
            System.out.println("tap " + tap.trim() + (target != null && target.performClick() ? "" : " (nothing to click)"));
            settle();
        }
        screenshot("start-after.png");
        report();
    }

    /** Runs the host until the screen waits for the user: previewing, confirming, or finished. */
    private void settle() throws InterruptedException {
        androidx.camera.view.PreviewView preview = activity.findViewById(R.id.previewView);
        View shutter = activity.findViewById(R.id.btnShutter);
        long end = System.currentTimeMillis() + 20_000;
        // Always idles 500 ms of main-looper time first, so a click's posted work runs even when a
        // stop condition already holds.
        for (int i = 0; i < 5; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Then steps 100 ms at a time with 20 ms real sleeps for camera threads, and stops after
        // 20 s of wall time or once the screen finishes, shows the confirm bar, or has an enabled,
        // visible shutter over a streaming preview. Timing out does not fail the run.
        do {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && !activity.isFinishing()
                && activity.findViewById(R.id.confirmBar).getVisibility() != View.VISIBLE
                && !(shutter.getVisibility() == View.VISIBLE && shutter.isEnabled()
                        && preview.getPreviewStreamState().getValue() == androidx.camera.view.PreviewView.StreamState.STREAMING));
    }

    private void screenshot(String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Draws the decor view at its current size; target is relative to the working directory
        // and must already exist, or FileOutputStream throws.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }

    private void report() throws Exception {
        if (!activity.isFinishing()) {
            System.out.println("result: none yet (the screen is still open)");
            return;
        }
        int code = shadowOf(activity).getResultCode();
        // OK and CANCELED are printed by name, any other code as its number.
        System.out.println("result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code));
        Intent data = shadowOf(activity).getResultIntent();
        // With no result Intent or no imagePath, the path prints as null and the report ends
        // there.
        String path = data == null ? null : data.getStringExtra("imagePath");
        System.out.println("imagePath: " + path);
        if (path == null) return;
        File file = new File(path);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header, so size and MIME type come without decoding pixels; a file that
        // cannot be decoded reports -1 for the size.
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        System.out.println("file: exists=" + file.exists() + " bytes=" + file.length() + " size=" + bounds.outWidth + "x" + bounds.outHeight
                + " format=" + bounds.outMimeType);
        ExifInterface exif = new ExifInterface(path);
        for (String tag : new String[]{ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT}) {
            System.out.println("exif " + tag + ": " + exif.getAttribute(tag));
        }
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert
                : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            android.content.ContentValues values = insert.getContentValues();
            // The insert uri holds no row id, so row 1 is read under each insert's uri; several
            // inserts to one uri all read that same row.
            android.net.Uri uri = android.content.ContentUris.withAppendedId(insert.getUri(), 1);
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                System.out.println("MediaStore insert " + insert.getUri() + ": " + values.getAsString(android.provider.MediaStore.Images.Media.DISPLAY_NAME)
                        + " " + values.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE) + " bytes=" + in.readAllBytes().length);
            }
        }
    }
}
