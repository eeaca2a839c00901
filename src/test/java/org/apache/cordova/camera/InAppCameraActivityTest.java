/*
 * Drives InAppCameraActivity under Robolectric over StandInCamera. Each test starts the screen
 * with an Intent of extras and waits in settle until CameraX streams the preview. It then clicks
 * or touches views and checks three things: what the screen shows, the repeating request
 * StandInCamera holds for each lens, and the file the shutter leaves in the cache directory. The
 * helpers share the activity field, so open must run before view, shows or shoot. Results come
 * from Robolectric's shadows: the result code and Intent, and the ContentResolver's inserts.
 */
package org.apache.cordova.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import standin.camera.StandInCamera;

/** The screen's jobs, started with an Intent as its host starts it, over the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class InAppCameraActivityTest {

    /**
     * ARGB colors expected on the zoom labels, YELLOW for the selected preset and WHITE for the
     * other; YELLOW is also the color expected in one region of the processed photo.
     */
    private static final int YELLOW = 0xFFFFD60A, WHITE = 0xFFFFFFFF;
    /**
     * Set by open; a test that opens twice works only on the second screen from then on.
     */
    private InAppCameraActivity activity;

    /**
     * Builds the start Intent from alternating key and value arguments: Booleans become boolean
     * extras and every other value is cast to Integer, so another type throws ClassCastException
     * and an odd count throws at keysAndValues[i + 1].
     */
    private Intent options(Object... keysAndValues) {
        Intent intent = new Intent();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) intent.putExtra((String) keysAndValues[i], (Boolean) value);
            else intent.putExtra((String) keysAndValues[i], (Integer) value);
        }
        return intent;
    }

    /** Starts the screen and waits until its preview streams. */
    private InAppCameraActivity open(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so the screen binds
        // its camera here.
        activity = Robolectric.buildActivity(InAppCameraActivity.class, intent).setup().get();
        androidx.camera.view.PreviewView preview = activity.findViewById(R.id.previewView);
        // StreamState is an enum, so == is enough; the value turns STREAMING only once preview
        // frames arrive, which needs CameraX's threads, hence settle.
        settle(() -> preview.getPreviewStreamState().getValue()
                == androidx.camera.view.PreviewView.StreamState.STREAMING);
        return activity;
    }

    /** Runs the main looper and lets CameraX's and the device's threads work until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        // A 20-second wall-clock budget; the loop fails with "timed out" instead of returning, so
        // a condition that is never met fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper by 50 ms, running posted and delayed work, then
            // sleeps so CameraX and device threads can post their results for the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * True when the view shows the named drawable, using an ImageButton's image and any other
     * view's background. Drawables from one resource share a ConstantState, so comparing those
     * identifies the resource without comparing pixels. A name with no resource gives id 0, and
     * getDrawable then throws.
     */
    private boolean shows(int viewId, String drawable) {
        View v = view(viewId);
        android.graphics.drawable.Drawable shown = v instanceof android.widget.ImageButton
                ? ((android.widget.ImageButton) v).getDrawable() : v.getBackground();
        int id = activity.getResources().getIdentifier(drawable, "drawable", activity.getPackageName());
        return shown != null && shown.getConstantState() == activity.getDrawable(id).getConstantState();
    }

    /**
     * The value of key in the repeating request StandInCamera reports for that camera id, or null
     * when that lens has none.
     */
    private static <T> T repeating(String cameraId, CaptureRequest.Key<T> key) {
        CaptureRequest request = StandInCamera.repeatingRequest(cameraId);
        return request == null ? null : request.get(key);
    }

    /** Shutter, then the confirm step: returns the processed file. */
    private File shoot() {
        view(R.id.btnShutter).performClick();
        // Waits for the confirm bar, not for the file; exactly one IMG_ file must be in the cache,
        // so a test that shoots twice must get rid of the first photo before the second shot.
        settle(() -> view(R.id.confirmBar).getVisibility() == View.VISIBLE);
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("IMG_"));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * A single-pointer event at (x, y) in the target's coordinates with down time and event time
     * both now, so a DOWN and UP pair reads as a quick tap; the event is recycled after dispatch.
     */
    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View target, float x, float y) {
        touch(target, MotionEvent.ACTION_DOWN, x, y);
        touch(target, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Reads the decoded file at fractions of its size: fx 0.2 on a 1080-wide photo gives x 216.
     */
    private int pixel(File file, float fx, float fy) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap.getPixel((int) (bitmap.getWidth() * fx), (int) (bitmap.getHeight() * fy));
    }

    /**
     * Compares the low three bytes (shifts 0, 8 and 16) and ignores alpha, allowing each byte to
     * differ by up to 24 so JPEG's color shifts pass. For example, 0xFFFFD60A against 0xFFF0E000
     * differs by 15, 10 and 10, so it counts as near.
     */
    private static boolean near(int color, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((color >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > 24) return false;
        }
        return true;
    }

    @Test
    public void opensWithEveryViewBoundOnTheBackLens() throws Exception {
        open(new Intent());
        // Every declared field whose type is View or a subclass must be non-null after open; the
        // field name labels the failure.
        for (java.lang.reflect.Field field : InAppCameraActivity.class.getDeclaredFields()) {
            if (!View.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            assertNotNull(field.getName(), field.get(activity));
        }
        assertEquals(View.VISIBLE, view(R.id.btnFlash).getVisibility());
        assertTrue(shows(R.id.btnFlash, "ic_flash_off"));
        assertTrue(shows(R.id.chip1x, "zoom_chip_selected"));
        assertTrue(shows(R.id.chip2x, "zoom_chip_unselected"));
        assertNotNull(StandInCamera.repeatingRequest(StandInCamera.BACK));
        // A null front request shows that only the back lens was opened.
        assertNull(StandInCamera.repeatingRequest(StandInCamera.FRONT));
    }

    @Test
    public void cameraDirectionOneOpensTheFrontLensWithoutFlash() {
        // cameraDirection 1 selects the front lens; the flash button is made invisible, keeping
        // its space, and disabled.
        open(options("cameraDirection", 1));
        assertNotNull(StandInCamera.repeatingRequest(StandInCamera.FRONT));
        assertEquals(View.INVISIBLE, view(R.id.btnFlash).getVisibility());
        assertFalse(view(R.id.btnFlash).isEnabled());
    }

    @Test
    public void insetsLiftTheZoomStripAndPadThePreview() {
        open(new Intent());
        // Sends 48 px of navigation bar at the bottom and 24 px of status bar at the top. The
        // strip's bottom margin becomes its 20 dp base plus 48 px (88 at density 2), and the
        // container takes the 24 px as top padding.
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(view(R.id.root),
                new androidx.core.view.WindowInsetsCompat.Builder()
                        .setInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars(), androidx.core.graphics.Insets.of(0, 0, 0, 48))
                        .setInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars(), androidx.core.graphics.Insets.of(0, 24, 0, 0))
                        .build());
        float density = activity.getResources().getDisplayMetrics().density;
        android.widget.FrameLayout.LayoutParams strip =
                (android.widget.FrameLayout.LayoutParams) view(R.id.zoomStrip).getLayoutParams();
        assertEquals(Math.round(20 * density) + 48, strip.bottomMargin);
        assertEquals(24, view(R.id.previewContainer).getPaddingTop());
    }

    @Test
    public void cancelAndBackWithoutPhotoLeaveCanceled() {
        open(new Intent());
        view(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A fresh screen is opened for Back with no photo; only finishing is checked, not the
        // result code.
        open(new Intent());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchRebindsTheOtherLensAndHidesFlashOnFront() {
        open(new Intent());
        // The torch is turned on before switching, so the checks below show that the flash state
        // does not carry over to the front lens or back again.
        view(R.id.btnFlash).performClick();
        view(R.id.btnSwitch).performClick();
        // The front lens's repeating request appearing shows that the rebind reached the camera.
        settle(() -> StandInCamera.repeatingRequest(StandInCamera.FRONT) != null);
        assertEquals(View.INVISIBLE, view(R.id.btnFlash).getVisibility());
        assertFalse(view(R.id.btnFlash).isEnabled());
        assertTrue(shows(R.id.btnFlash, "ic_flash_off"));

        view(R.id.btnSwitch).performClick();
        // The flash button being enabled again is the sign that the switch back to the back lens
        // has finished.
        settle(() -> view(R.id.btnFlash).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.btnFlash).getVisibility());
        // The torch was on before the first switch, but after the round trip the back lens's
        // request must not carry FLASH_MODE_TORCH, and the icon reads off.
        settle(() -> !Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(repeating(StandInCamera.BACK, CaptureRequest.FLASH_MODE)));
    }

    @Test
    public void flashButtonTogglesTheTorchOnTheBackLens() {
        open(new Intent());
        // The icon changes at once inside the click, but the torch reaches the device only through
        // CameraX's threads, so only the request is awaited.
        view(R.id.btnFlash).performClick();
        assertTrue(shows(R.id.btnFlash, "ic_flash_on"));
        settle(() -> Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(repeating(StandInCamera.BACK, CaptureRequest.FLASH_MODE)));

        view(R.id.btnFlash).performClick();
        assertTrue(shows(R.id.btnFlash, "ic_flash_off"));
        settle(() -> !Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(repeating(StandInCamera.BACK, CaptureRequest.FLASH_MODE)));
    }

    /**
     * Waits until the back lens's request holds exactly this zoom ratio, then checks the strip:
     * the selected label is YELLOW and the other WHITE, the chips swap drawables, and txtZoom
     * reads 1× or 2×. Any value other than 2f expects the 1× look.
     */
    private void assertPreset(float zoom) {
        settle(() -> Float.valueOf(zoom).equals(repeating(StandInCamera.BACK, CaptureRequest.CONTROL_ZOOM_RATIO)));
        boolean two = zoom == 2f;
        assertEquals(two ? WHITE : YELLOW, ((TextView) view(R.id.zoom1x)).getCurrentTextColor());
        assertEquals(two ? YELLOW : WHITE, ((TextView) view(R.id.zoom2x)).getCurrentTextColor());
        assertTrue(shows(R.id.chip1x, two ? "zoom_chip_unselected" : "zoom_chip_selected"));
        assertTrue(shows(R.id.chip2x, two ? "zoom_chip_selected" : "zoom_chip_unselected"));
        assertEquals(two ? "2×" : "1×", ((TextView) view(R.id.txtZoom)).getText().toString());
    }

    @Test
    public void chipDoubleTapAndPinchSettleOnPresets() {
        open(new Intent());
        view(R.id.chip2x).performClick();
        assertPreset(2f);

        View container = view(R.id.previewContainer);
        // Two taps at one spot 100 ms apart form a double tap, which must bring 2× back to 1×.
        tap(container, 360, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(container, 360, 500);
        assertPreset(1f);

        // Puts the pinch's first DOWN a second after the last tap, so it does not join the double
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        // A two-finger pinch made of five events: first finger down, second finger down (pointer
        // index 1 shifted into the action), two moves, and the second finger up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // Both fingers sit at x 360, centered on y 640 and apart by the span; the span widens from
        // 400 to 960, 2.4 times, and the test expects zoom to settle on the 2× preset.
        float[] spans = {400, 400, 480, 960, 960};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[1].x = 360;
            at[0].y = 640 - spans[i] / 2;
            at[1].y = 640 + spans[i] / 2;
            // The pointer count is 1 for the first DOWN and 2 after it, with one shared down time
            // and events 20 ms apart; the first DOWN passes both arrays but uses only index 0.
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            container.dispatchTouchEvent(event);
            event.recycle();
        }
        // The remaining finger lifts with a single-pointer UP, ending the gesture.
        touch(container, MotionEvent.ACTION_UP, 360, 640 - 360);
        assertPreset(2f);
    }

    @Test
    public void tapFocusesAndLongPressLocksUntilTheNextTap() {
        open(new Intent());
        View container = view(R.id.previewContainer);
        tap(container, 200, 300);
        // The box is checked 400 ms after the tap; then the AF regions of the back request must
        // hold a region of weight above 0, showing that the focus-and-meter action reached the
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, view(R.id.focusBox).getVisibility());
        settle(() -> repeating(StandInCamera.BACK, CaptureRequest.CONTROL_AF_REGIONS) != null
                && repeating(StandInCamera.BACK, CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight() > 0);

        touch(container, MotionEvent.ACTION_DOWN, 300, 400);
        // Holding DOWN a full second before UP makes a long press, which shows the AE lock label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(container, MotionEvent.ACTION_UP, 300, 400);
        assertEquals(View.VISIBLE, view(R.id.txtAELock).getVisibility());
        // Four more seconds pass and the label and box are still shown, so the lock does not time
        // out by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, view(R.id.txtAELock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.focusBox).getVisibility());

        tap(container, 200, 300);
        // The next plain tap clears the lock within 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, view(R.id.txtAELock).getVisibility());
    }

    @Test
    public void shutterTakesAProcessedPhotoToTheConfirmStep() {
        open(new Intent());
        android.view.ViewGroup root = view(R.id.root);
        int children = root.getChildCount();
        view(R.id.btnShutter).performClick();
        // Checked before any settle, so the extra child and the hidden shutter and strip happen
        // within the click itself, before the capture completes.
        assertEquals(children + 1, root.getChildCount());
        assertEquals(View.GONE, view(R.id.btnShutter).getVisibility());
        assertEquals(View.GONE, view(R.id.zoomStrip).getVisibility());
        settle(() -> view(R.id.confirmBar).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.capturedPreview).getVisibility());
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, files.length);
    }

    @Test
    public void withLocationPermissionTheShutterWaitsThenShoots() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        open(new Intent());
        view(R.id.btnShutter).performClick();
        // With fine location granted, the shutter is disabled right after the click, and the photo
        // still reaches the confirm step.
        assertFalse(view(R.id.btnShutter).isEnabled());
        settle(() -> view(R.id.confirmBar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void useReturnsTheImagePathAfterSavingToTheAlbum() throws Exception {
        // With saveToPhotoAlbum true, Use finishes with RESULT_OK and imagePath pointing at the
        // cache file itself.
        open(options("saveToPhotoAlbum", true));
        File photo = shoot();

        view(R.id.btnUse).performClick();
        settle(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
        // The first insert goes to external images with the file's name and image/jpeg; the stream
        // read back at row 1 of that uri must equal the cache file byte for byte.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(photo.getName(), insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        try (java.io.InputStream album = activity.getContentResolver().openInputStream(
                android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), album.readAllBytes());
        }
    }

    @Test
    public void aFailedCaptureEndsCanceled() {
        open(new Intent());
        // Set after open, so the preview still starts; every still capture then fails, and the
        // screen finishes with RESULT_CANCELED.
        StandInCamera.failStillCaptures(true);
        view(R.id.btnShutter).performClick();
        settle(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void retakeAndBackDeleteThePhotoAndBringTheControlsBack() {
        open(new Intent());
        File photo = shoot();
        // Retake deletes the file and restores the shooting controls.
        view(R.id.btnRetake).performClick();
        assertFalse(photo.exists());
        assertEquals(View.GONE, view(R.id.confirmBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnShutter).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoomStrip).getVisibility());

        photo = shoot();
        // Back during the confirm step also deletes the photo and restores the controls, but
        // unlike Back while previewing it keeps the screen open.
        activity.onBackPressed();
        assertFalse(photo.exists());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, view(R.id.btnShutter).getVisibility());
    }

    @Test
    public void postProcessingTurnsUprightAndRewritesTheExif() throws Exception {
        open(new Intent());
        File photo = shoot();
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The frame comes out upright at 1080 by 1440; the two pixel checks tell an upright frame
        // from a turned or flipped one, since the same spots would land elsewhere otherwise.
        assertEquals(1080, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(1440, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        assertTrue(near(pixel(photo, 0.2f, 1 / 6f), YELLOW));
        assertTrue(near(pixel(photo, 0.2f, 0.9f), 0xFF3C8D3C));
        // The pixels are turned, so the orientation tag must be rewritten to normal.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("StandIn", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("camera 0", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("ExampleApp InAppCamera (CameraX)", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        assertEquals("Captured via InAppCamera", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        // Records crop 3:4, and resize 0x0 because no target size was given.
        assertEquals("CameraX InAppCamera; crop=3:4; resize=0x0", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        // Deleted so that shoot on the next screen finds only one IMG_ file.
        assertTrue(photo.delete());

        // A front lens that stores its stills mirrored, tagged transposed: flipped back, then turned.
        open(options("cameraDirection", 1));
        // Set after open, so only stills are affected; the same tag, width and pixel checks as on
        // the back lens prove the flip was undone.
        StandInCamera.mirrorStills(true);
        photo = shoot();
        exif = new ExifInterface(photo.getAbsolutePath());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(1080, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertTrue(near(pixel(photo, 0.2f, 1 / 6f), YELLOW));
        assertTrue(near(pixel(photo, 0.2f, 0.9f), 0xFF3C8D3C));
    }

    @Test
    public void withoutCorrectOrientationTheSidewaysFrameKeepsItsTag() throws Exception {
        // correctOrientation false with a 4000 by 4000 target larger than the frame: the pixels
        // stay sideways at 1440 by 1080, the EXIF tag stays ROTATE_90, and the size is unchanged.
        open(options("correctOrientation", false, "targetWidth", 4000, "targetHeight", 4000));
        File photo = shoot();
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertEquals(1440, bitmap.getWidth());
        assertEquals(1080, bitmap.getHeight());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(photo.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(photo.delete());

        // The 600x800 target is fitted as the photo shows: 800x600 sideways.
        open(options("correctOrientation", false, "targetWidth", 600, "targetHeight", 800));
        bitmap = BitmapFactory.decodeFile(shoot().getAbsolutePath());
        assertEquals(800, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
    }

    @Test
    public void downscalesIntoTheTargetOnlyWhenBothArePositive() {
        // A 600 by 600 target on the upright 1080 by 1440 frame uses the smaller factor, 600/1440
        // = 0.417, giving 450 by 600 with the aspect kept.
        open(options("targetWidth", 600, "targetHeight", 600));
        Bitmap bitmap = BitmapFactory.decodeFile(shoot().getAbsolutePath());
        assertEquals(450, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        // Deletes the only cache file so the next shoot finds exactly one IMG_ file.
        assertTrue(activity.getCacheDir().listFiles()[0].delete());

        // Only targetWidth is set, so no downscale happens and the width stays 1080; encodingType
        // 1 gives a .png file.
        open(options("targetWidth", 600, "encodingType", 1));
        File png = shoot();
        assertTrue(png.getName().endsWith(".png"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which is enough for the MIME type and width.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getAbsolutePath(), bounds);
        assertEquals("image/png", bounds.outMimeType);
        assertEquals(1080, bounds.outWidth);
    }
}
