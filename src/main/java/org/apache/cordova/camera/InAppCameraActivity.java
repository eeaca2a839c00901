/*
 * Runs a full-screen CameraX capture screen. It reads capture options from the launching intent,
 * binds a 4:3 preview and image-capture pair to the chosen lens, and turns touches on the preview
 * container into tap focus, long-press focus lock, double-tap and pinch zoom between 1x and 2x.
 * The shutter waits up to 900 ms for a fresh location when permission exists, then saves into the
 * cache directory. One background thread then rotates, crops to 3:4, downscales, re-encodes and
 * restores selected EXIF tags in place. The result is shown for confirmation: Retake deletes it
 * and returns to the live camera, while Use optionally copies it to the media store and finishes
 * with its absolute path under "imagePath".
 */
package org.apache.cordova.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Extends ComponentActivity so the CameraX use cases and the preview stream LiveData observer can
 * be bound to this activity's lifecycle.
 */
public class InAppCameraActivity extends androidx.activity.ComponentActivity {

    /* ============================
     * Views (unchanged IDs)
     * ============================ */
    private android.view.View root;

    /**
     * Live camera surface. Its surface provider feeds the Preview use case, and its metering point
     * factory maps view coordinates to camera focus points.
     */
    private androidx.camera.view.PreviewView previewView;
    /**
     * Shows the just-captured file over the live preview while the user decides, and swallows
     * touches while visible.
     */
    private android.widget.ImageView capturedPreview;
    /**
     * Holds Retake and Use, and is visible only in the confirm state alongside capturedPreview.
     */
    private android.view.View confirmBar;
    private android.widget.ImageButton btnRetake, btnUse;

    /**
     * Receives every touch on the preview area and feeds it to both gesture detectors. Its top
     * padding is set to the status bar height.
     */
    private FrameLayout previewContainer;

    /**
     * Focus indicator placed by translation inside its parent. The translation is measured from
     * its layout position, so it centers on the touch only while that position is the parent's
     * top-left content corner.
     */
    private android.view.View focusBox;
    private android.widget.ImageButton btnFlash, btnCancel, btnSwitch, btnShutter;

    private android.widget.TextView txtZoom;     // zoom badge
    /**
     * Clickable zoom chips. Their backgrounds swap between the selected and unselected drawables
     * in updateZoomStrip.
     */
    private android.widget.FrameLayout chip1x, chip2x;
    /**
     * Labels inside the chips, made non-clickable in onCreate so taps reach the chip FrameLayouts.
     */
    private android.widget.TextView zoom1x, zoom2x, zoom1xStroke, zoom2xStroke;
    private android.widget.TextView txtAELock;   // "AE/AF LOCK"
    /**
     * Container of the chips. Its bottom margin follows the navigation bar inset, and it is hidden
     * while capturing and confirming.
     */
    private android.view.View zoomStrip;

    /**
     * Preview, imageCapture and camera are rebuilt on every bindCameraUseCases. While camera is
     * null, the zoom, torch and focus methods return early.
     */
    private androidx.camera.core.Preview preview;
    private androidx.camera.core.ImageCapture imageCapture;
    private androidx.camera.core.Camera camera;

    /**
     * Both detectors are created in setupGestures and fed from the previewContainer touch
     * listener, with the scale detector seeing each event first.
     */
    private android.view.GestureDetector gestureDetector;
    private android.view.ScaleGestureDetector scaleGestureDetector;

    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
    /**
     * Main-thread executor; CameraX delivers the image-saved and error callbacks on it.
     */
    private java.util.concurrent.Executor executor;
    /**
     * A single worker thread runs post-processing, so captures are decoded and rewritten one at a
     * time, in order. It is shut down in onDestroy.
     */
    private java.util.concurrent.ExecutorService ioExecutor;
    private ExifHelper exifData;
    private android.location.Location lastLocation;

    // EXIF copy list (ONLY these keys are copied to output)
    private static final String[] EXIF_TAGS = new String[]{
            androidx.exifinterface.media.ExifInterface.TAG_MAKE,
            androidx.exifinterface.media.ExifInterface.TAG_MODEL,
            androidx.exifinterface.media.ExifInterface.TAG_DATETIME,
            androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL,
            androidx.exifinterface.media.ExifInterface.TAG_DATETIME_DIGITIZED,
            androidx.exifinterface.media.ExifInterface.TAG_ISO_SPEED_RATINGS,
            androidx.exifinterface.media.ExifInterface.TAG_EXPOSURE_TIME,
            androidx.exifinterface.media.ExifInterface.TAG_F_NUMBER,
            androidx.exifinterface.media.ExifInterface.TAG_FOCAL_LENGTH,
            androidx.exifinterface.media.ExifInterface.TAG_FLASH,
            androidx.exifinterface.media.ExifInterface.TAG_WHITE_BALANCE,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_LATITUDE,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_LONGITUDE,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_ALTITUDE,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_ALTITUDE_REF,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_TIMESTAMP,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_DATESTAMP,
            androidx.exifinterface.media.ExifInterface.TAG_GPS_PROCESSING_METHOD,
            androidx.exifinterface.media.ExifInterface.TAG_SOFTWARE,
            androidx.exifinterface.media.ExifInterface.TAG_IMAGE_DESCRIPTION,
            androidx.exifinterface.media.ExifInterface.TAG_USER_COMMENT
    };

    /* ============================
     * State
     * ============================ */
    private int lensFacing = androidx.camera.core.CameraSelector.LENS_FACING_BACK;
    /**
     * Requested torch state. It is forced false whenever the front lens is bound, because only the
     * back lens gets a working flash button.
     */
    private boolean torchOn = false;
    /**
     * Becomes true once the preview reports STREAMING after the latest bind. Single taps before
     * that are ignored, so no focus point is computed against an empty view.
     */
    private boolean previewStreamReady = false;

    /**
     * Zoom ratio last sent to the camera, kept inside minZoom..maxZoom. The value 1.5 is the
     * boundary for chips, badge and snap targets.
     */
    private float currentZoom = 1f;
    /**
     * Every zoom path clamps to this fixed 1..2 range rather than to a range reported by the
     * camera.
     */
    private final float minZoom = 1f, maxZoom = 2f; // "2x хэлбэрээр"

    /**
     * True while a focus with auto-cancel disabled is held. It stops hideFocusRunnable from fading
     * the box and makes the next single tap cancel metering first.
     */
    private boolean isFocusLocked = false;          // LONG PRESS => LOCK (auto-cancel OFF)
    /**
     * -1 marks no stored point; both values are reset to -1 on every rebind.
     */
    private float lastFocusX = -1f, lastFocusY = -1f;

    /**
     * Opaque ARGB yellow used for the selected zoom chip's text.
     */
    private static final int IOS_YELLOW = 0xFFFFD60A; // iOS-like yellow
    /**
     * Opaque white, for the shutter flash overlay and the unselected zoom chip's text.
     */
    private static final int WHITE = 0xFFFFFFFF;

    // camera settings from plugin
    private int optQuality = 80; // 0-100 (used for JPEG)
    /**
     * Compared against Bitmap.CompressFormat.PNG.ordinal(). Any other value, including 2, yields
     * JPEG output and a .jpg name.
     */
    private int optEncodingType = 0; // 0=JPEG, 1=PNG
    /**
     * Both target sizes must be positive for postProcessIfNeeded to downscale; a zero in either
     * leaves the cropped size as is.
     */
    private int optTargetWidth = 0;
    private int optTargetHeight = 0;
    /**
     * When true, the pixels are turned upright and Orientation is written as normal. When false,
     * the pixels and the original Orientation tag are kept.
     */
    private boolean optCorrectOrientation = true;
    /**
     * When true, Use copies the processed file into the shared images collection before finishing.
     */
    private boolean optSaveToPhotoAlbum = false;
    private int optDestinationType = 1;

    private final int[] tmpLoc = new int[2];
    /**
     * Reused buffer for getLocationInWindow in focusFromWindowRaw. Each tap overwrites it twice:
     * first for the focus box parent, then for the preview view.
     */
    private final int[] loc = new int[2];

    // ===== PRE-CONFIRM UI (image + buttons) =====
    private File lastCapturedFile = null;
    private android.net.Uri lastCapturedUri = null;
    /**
     * Set by showCapturedPreview and cleared by hideCapturedPreview and onUseThisPhoto. It is
     * non-null while a captured file awaits Use or Retake.
     */
    private File pendingFile = null;    // chosen file waiting for Use/Retake

    /* ============================================================
     * Lifecycle
     * ============================================================ */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this screen is open, so the preview does not time out
        // while framing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Layouts, ids and drawables are resolved by name against the app package at runtime, so
        // these names must match the resources shipped with the host app.
        setContentView(rLayout("activity_in_app_camera"));

        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
        executor = androidx.core.content.ContextCompat.getMainExecutor(this);
        // One worker thread keeps decode and re-encode off the main thread; later captures queue
        // behind earlier ones.
        ioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

        // read options from intent extras (set by plugin)
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Only quality is clamped here. Encoding type, target size, orientation, album and
            // destination values are stored as given.
            optQuality = clampInt(startIntent.getIntExtra("quality", optQuality), 0, 100);
            optEncodingType = startIntent.getIntExtra("encodingType", optEncodingType);
            optTargetWidth = startIntent.getIntExtra("targetWidth", 0);
            optTargetHeight = startIntent.getIntExtra("targetHeight", 0);
            optCorrectOrientation = startIntent.getBooleanExtra("correctOrientation", optCorrectOrientation);
            optSaveToPhotoAlbum = startIntent.getBooleanExtra("saveToPhotoAlbum", optSaveToPhotoAlbum);
            optDestinationType = startIntent.getIntExtra("destinationType", optDestinationType);

            // Any cameraDirection other than 1 selects the back lens.
            int camDir = startIntent.getIntExtra("cameraDirection", 0); // 0=BACK,1=FRONT
            lensFacing = (camDir == 1)
                    ? androidx.camera.core.CameraSelector.LENS_FACING_FRONT
                    : androidx.camera.core.CameraSelector.LENS_FACING_BACK;
        }

        root = findViewById(rId("root"));
        // Falls back to the decor view, so the inset listener and the shutter flash overlay still
        // have a view to work with.
        if (root == null) root = getWindow().getDecorView();

        zoomStrip = findViewById(rId("zoomStrip"));
        if (root != null && zoomStrip != null) {
            // Runs on every inset dispatch, so rotation or a changed navigation bar moves the
            // strip. Only FrameLayout parameters are adjusted; other parent types leave the margin
            // as laid out.
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                    root,
                    (v, insets) -> {
                        ViewGroup.LayoutParams lp = zoomStrip.getLayoutParams();
                        if (!(lp instanceof FrameLayout.LayoutParams)) return insets;

                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;

                        int navBottom = insets.getInsets(
                                androidx.core.view.WindowInsetsCompat.Type.navigationBars()
                        ).bottom;

                        // 20dp above the navigation bar
                        flp.bottomMargin = dp(20) + navBottom;
                        // Reassigning the params requests a new layout with the updated margin.
                        zoomStrip.setLayoutParams(flp);

                        // The insets are returned as received, so other listeners and children
                        // still see them.
                        return insets;
                    }
            );
        }

        previewView = findViewById(rId("previewView"));
        if (previewView != null) {
            // COMPATIBLE renders through a TextureView, so the preview behaves like an ordinary
            // view for overlays and transforms. FILL_CENTER fills the view and crops the stream's
            // edges.
            previewView.setImplementationMode(androidx.camera.view.PreviewView.ImplementationMode.COMPATIBLE);
            previewView.setScaleType(androidx.camera.view.PreviewView.ScaleType.FILL_CENTER);
            previewView.setClipToOutline(false);
        }

        capturedPreview = findViewById(rId("capturedPreview"));
        confirmBar = findViewById(rId("confirmBar"));
        btnRetake = findViewById(rId("btnRetake"));
        btnUse = findViewById(rId("btnUse"));

        focusBox = findViewById(rId("focusBox"));

        btnFlash = findViewById(rId("btnFlash"));
        btnCancel = findViewById(rId("btnCancel"));
        btnSwitch = findViewById(rId("btnSwitch"));
        btnShutter = findViewById(rId("btnShutter"));

        txtZoom = findViewById(rId("txtZoom"));

        // IMPORTANT: the XML has FrameLayout chips
        chip1x = findViewById(rId("chip1x"));
        chip2x = findViewById(rId("chip2x"));

        zoom1x = findViewById(rId("zoom1x"));
        zoom2x = findViewById(rId("zoom2x"));
        zoom1xStroke = findViewById(rId("zoom1xStroke"));
        zoom2xStroke = findViewById(rId("zoom2xStroke"));

        // Make chips not clickable (чи touch-ийг өнгөрүүлнэ)
        if (zoom1x != null) zoom1x.setClickable(false);
        if (zoom1xStroke != null) zoom1xStroke.setClickable(false);
        if (zoom2x != null) zoom2x.setClickable(false);
        if (zoom2xStroke != null) zoom2xStroke.setClickable(false);

        txtAELock = findViewById(rId("txtAELock"));
        // The lock label, focus box and zoom badge start hidden and appear only through their show
        // methods.
        if (txtAELock != null) txtAELock.setVisibility(android.view.View.GONE);

        if (focusBox != null) focusBox.setVisibility(android.view.View.GONE);
        if (txtZoom != null) txtZoom.setVisibility(android.view.View.GONE);

        // ===== Buttons =====
        if (btnCancel != null) btnCancel.setOnClickListener(v -> {
            // Cancel returns RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
        });

        if (btnSwitch != null) btnSwitch.setOnClickListener(v -> {
            // Switching lenses turns the torch off and rebinds. The rebind also resets zoom to 1x
            // and drops any focus lock.
            lensFacing = (lensFacing == androidx.camera.core.CameraSelector.LENS_FACING_BACK)
                    ? androidx.camera.core.CameraSelector.LENS_FACING_FRONT
                    : androidx.camera.core.CameraSelector.LENS_FACING_BACK;
            torchOn = false;
            updateFlashIcon();
            bindCameraUseCases();
        });

        if (btnFlash != null) btnFlash.setOnClickListener(v -> {
            // The flash button acts only on the back lens. On the front lens, bindCameraUseCases
            // also hides and disables it.
            if (lensFacing != androidx.camera.core.CameraSelector.LENS_FACING_BACK) return;
            torchOn = !torchOn;
            applyTorch(torchOn);
            updateFlashIcon();
        });

        // The shutter goes through the location step first; takePhoto is reached from there.
        if (btnShutter != null) btnShutter.setOnClickListener(v -> takePhotoWithLiveLocation());

        // Segmented controls
        if (chip1x != null) chip1x.setOnClickListener(v -> snapToPresetSpring(1f, true));
        if (chip2x != null) chip2x.setOnClickListener(v -> snapToPresetSpring(2f, true));

        if (btnRetake != null) btnRetake.setOnClickListener(v -> onRetake());
        if (btnUse != null) btnUse.setOnClickListener(v -> onUseThisPhoto());

        // Gestures on preview container (so we catch touches around)
        setupGestures();

        previewContainer = findViewById(rId("previewContainer"));
        if (previewContainer != null) {
            // Pads the container's top by the status bar height. focusFromWindowRaw subtracts the
            // focus box parent's top padding, which matches this value when that parent is this
            // container.
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                    previewContainer,
                    (v, insets) -> {
                        int statusTop = insets.getInsets(
                                androidx.core.view.WindowInsetsCompat.Type.statusBars()
                        ).top;
                        v.setPadding(0, statusTop, 0, 0); // status bar-аас дээш гарахгүй
                        return insets;
                    }
            );
            // Requests a fresh dispatch, so the padding is applied even if insets were delivered
            // before the listener was set.
            androidx.core.view.ViewCompat.requestApplyInsets(previewContainer);
        }

        if (previewContainer != null) {
            previewContainer.setOnTouchListener((v, event) -> {
                // While the confirm overlay is up, touches are swallowed so no focus or zoom
                // gesture reaches the camera.
                if (isConfirming) return true;

                // Both detectors see every event. Returning true claims ACTION_DOWN, without which
                // the view would not receive the rest of the gesture.
                if (scaleGestureDetector != null) scaleGestureDetector.onTouchEvent(event);
                if (gestureDetector != null) gestureDetector.onTouchEvent(event);
                return true; // DOWN-г баримтлаад, UP-г заавал consume
            });

        }

        // Binding completes asynchronously; controls that need camera return early until it does.
        startCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running post-process and drops queued ones. Any throw is
        // ignored so teardown always completes.
        try { if (ioExecutor != null) ioExecutor.shutdownNow(); } catch (Throwable ignored) {}
    }

    /* ============================================================
     * CameraX Bind
     * ============================================================ */
    private void startCamera() {
        // Obtains the process-wide camera provider asynchronously and binds on the main thread
        // once it is available.
        final com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> cameraProviderFuture =
                androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                // Kept in a field so later lens switches can rebind without fetching the provider
                // again.
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases();
            } catch (java.util.concurrent.ExecutionException | InterruptedException e) {
                // A provider failure ends the screen as cancelled.
                e.printStackTrace();
                // fallback: close activity
                setResult(RESULT_CANCELED);
                finish();
            }
        }, androidx.core.content.ContextCompat.getMainExecutor(this));
    }

    /**
     * Null until startCamera's future completes, and bindCameraUseCases does nothing until then.
     */
    private androidx.camera.lifecycle.ProcessCameraProvider cameraProvider;

    /**
     * Rebuilds preview and capture for lensFacing, then resets zoom, focus lock and torch to match
     * the new camera. It is called at startup and on each lens switch.
     */
    private void bindCameraUseCases() {
        if (cameraProvider == null || previewView == null) return;

        // Clears the previous use cases, so only the new pair on the selected lens stays bound.
        cameraProvider.unbindAll();

        androidx.camera.core.CameraSelector selector =
                new androidx.camera.core.CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build();

        // The display can be null before the view is attached, so 0 is the fallback. Preview and
        // capture share this one rotation.
        int rotation = 0;
        try {
            rotation = (previewView.getDisplay() != null) ? previewView.getDisplay().getRotation() : 0;
        } catch (Throwable ignored) {}

        // Both use cases ask for 4:3, which postProcessIfNeeded later cuts to a 3:4 portrait
        // frame.
        preview = new androidx.camera.core.Preview.Builder()
                .setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_4_3)
                .setTargetRotation(rotation)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // MINIMIZE_LATENCY favors shutter speed. The quality option is applied later at re-encode,
        // not here.
        imageCapture = new androidx.camera.core.ImageCapture.Builder()
                .setCaptureMode(androidx.camera.core.ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_4_3)
                .setTargetRotation(rotation)
                .build();

        camera = cameraProvider.bindToLifecycle(this, selector, preview, imageCapture);
        // The flag is cleared before observing, so single taps wait for the new stream to start.
        previewStreamReady = false;
        previewView.getPreviewStreamState().observe(this, state -> {
            if (state == androidx.camera.view.PreviewView.StreamState.STREAMING) {
                previewStreamReady = true;
            }
        });

        // reset tap-lock each time camera rebinds
        currentZoom = 1f;
        // A new camera starts at ratio 1, so the stored zoom and the chips are reset without
        // animation.
        applyZoom(currentZoom, false);
        updateZoomStrip(currentZoom);

        // Any lock from the previous camera is dropped: the flag is cleared, the box hidden and
        // metering cancelled.
        isFocusLocked = false;
        lastFocusY = -1f;
        lastFocusX = -1f;
        if (focusBox != null) focusBox.setVisibility(android.view.View.GONE);
        try { camera.getCameraControl().cancelFocusAndMetering(); } catch (Throwable ignored) {}

        // Only the back lens is treated as having a torch.
        boolean canTorch = (lensFacing == androidx.camera.core.CameraSelector.LENS_FACING_BACK);
        if (!canTorch) torchOn = false;

        // Reapplies the stored torch state to the newly bound camera control.
        applyTorch(torchOn);
        updateFlashIcon();

        if (btnFlash != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when the front
            // lens is selected.
            btnFlash.setVisibility(canTorch ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            btnFlash.setEnabled(canTorch);
        }
    }

    /* ============================================================
     * Gestures (Tap focus, Long-press focus-lock, Double-tap toggle, Pinch x1-x2)
     * ============================================================ */
    private void setupGestures() {
        // Pinch scales zoom continuously and snaps on release, single taps focus, long presses
        // lock focus, and double taps toggle between presets.
        scaleGestureDetector = new android.view.ScaleGestureDetector(
                this,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector detector) {
                        if (camera == null) return false;

                        float scaleFactor = detector.getScaleFactor();
                        // Multiplies by the per-event scale factor so zoom follows the fingers
                        // proportionally. For example, at 1.2 a factor of 1.25 gives 1.5, which
                        // already shows as 2x on chips and badge.
                        currentZoom *= scaleFactor;
                        currentZoom = clamp(currentZoom, minZoom, maxZoom);

                        applyZoom(currentZoom, false); // RAW zoom (чир биш)
                        showZoomBadge(currentZoom);
                        updateZoomStrip(currentZoom);
                        return true;
                    }

                    @Override
                    public void onScaleEnd(android.view.ScaleGestureDetector detector) {
                        // pinch дууссан үед 1x/2x preset рүү "spring"-ээр тогтоо
                        float snapTo = (currentZoom >= 1.5f) ? 2f : 1f;
                        // Releases at 1.5 or more settle on 2x and lower ones on 1x; for example,
                        // 1.49 snaps back to 1x.
                        snapToPresetSpring(snapTo, true);
                    }
                }
        );

        gestureDetector = new android.view.GestureDetector(
                this,
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    // Claiming ACTION_DOWN lets GestureDetector go on to report taps, long presses
                    // and double taps.
                    @Override
                    public boolean onDown(android.view.MotionEvent e) {
                        return true; // ✅ заавал хэрэгтэй
                    }

                    @Override
                    public boolean onDoubleTap(android.view.MotionEvent e) {
                        // Toggles against the current ratio: at 1.5 or above it returns to 1x,
                        // otherwise it goes to 2x.
                        float snapTo = (currentZoom >= 1.5f) ? 1f : 2f;
                        snapToPresetSpring(snapTo, true);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
                        // Confirmed single taps arrive only after the double-tap window, so a
                        // double tap does not also refocus. Taps before the stream is live are
                        // dropped.
                        if (camera == null || previewView == null) return true;
                        if (!previewStreamReady) return true;

                        // A tap while locked releases the lock first, so the new point gets
                        // auto-cancel metering.
                        if (isFocusLocked) unlockFocus();

                        focusFromWindowRaw(e, false);
                        return true;
                    }

                    @Override
                    public void onLongPress(android.view.MotionEvent e) {
                        if (camera == null || previewView == null) return;

                        // Vibrates first, then focuses with auto-cancel disabled.
                        try { previewView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } catch (Throwable ignored) {}
                        focusFromWindowRaw(e, true);
                    }
                }
        );
    }

    /**
     * Turns one raw touch into two local points: one in the focus box parent to place the
     * indicator, and one in the preview view for the metering point. lockFocus chooses between a
     * held lock and a 3 second auto-cancel.
     */
    private void focusFromWindowRaw(android.view.MotionEvent e, boolean lockFocus) {
        if (camera == null || previewView == null || focusBox == null) return;
        // Before the first layout the view has no size, so no valid point can be computed.
        if (!previewView.isLaidOut()) return;

        // 1) UI (focusBox) доторх локал
        View parent = (View) focusBox.getParent();
        if (parent == null) return;

        parent.getLocationInWindow(loc);

        int[] cLoc = new int[2];          // FrameLayout
        int[] pLoc = new int[2];          // PreviewView

        previewContainer.getLocationOnScreen(cLoc);
        previewView.getLocationOnScreen(pLoc);

        Log.e("POS", "container screen=" + cLoc[0] + "," + cLoc[1]
                + " w/h=" + previewContainer.getWidth() + "/" + previewContainer.getHeight());

        Log.e("POS", "preview screen=" + pLoc[0] + "," + pLoc[1]
                + " top=" + previewView.getTop()
                + " padTop=" + previewView.getPaddingTop()
                + " w/h=" + previewView.getWidth() + "/" + previewView.getHeight());

        // Top padding is subtracted because a child laid out at the parent's top sits below that
        // padding, and the box's translation starts there.
        float xInParent = e.getRawX() - loc[0];
        float yInParent = e.getRawY() - loc[1] - parent.getPaddingTop();

        showFocusBox(xInParent, yInParent, lockFocus);

        // 2) Preview (PreviewView) доторх локал => metering
        previewView.getLocationInWindow(loc);
        // The metering point must be in PreviewView coordinates; the factory maps it through the
        // view's FILL_CENTER crop onto the camera output.
        float xInPreview = e.getRawX() - loc[0];
        float yInPreview = e.getRawY() - loc[1];

        androidx.camera.core.MeteringPoint point =
                previewView.getMeteringPointFactory().createPoint(xInPreview, yInPreview);

        Log.e("DBG", "focusBoxParent=" + ((View) focusBox.getParent()).getId());
        Log.e("DBG", "previewViewParent=" + ((View) previewView.getParent()).getId());
        Log.e("DBG", "getRawX=" + e.getRawX());
        Log.e("DBG", "getRawY=" + e.getRawY());
        Log.e("DBG", "xInBoxParent=" + xInParent);
        Log.e("DBG", "yInBoxParent=" + yInParent);
        Log.e("DBG", "xInPreview=" + xInPreview);
        Log.e("DBG", "yInPreview=" + yInPreview);
        Log.e("DBG", "previewView=" + previewView.getWidth());
        Log.e("DBG", "previewView=" + previewView.getHeight());
        Log.e("DBG", "previewContainer=" + previewContainer.getWidth());
        Log.e("DBG", "previewContainer=" + previewContainer.getHeight());

        // Focus and exposure both meter on this one point; white balance is not included.
        androidx.camera.core.FocusMeteringAction.Builder b =
                new androidx.camera.core.FocusMeteringAction.Builder(point,
                        androidx.camera.core.FocusMeteringAction.FLAG_AF | androidx.camera.core.FocusMeteringAction.FLAG_AE);

        // A lock keeps focus and exposure until unlockFocus or a rebind cancels them. Otherwise
        // CameraX returns to continuous focus after 3 seconds.
        if (lockFocus) {
            b.disableAutoCancel();
            isFocusLocked = true;
        } else {
            b.setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS);
            isFocusLocked = false;
        }

        camera.getCameraControl().startFocusAndMetering(b.build());
    }


    /**
     * Cancels metering, clears the flag and hides the lock label. It also removes a pending fade,
     * leaving the box for the following showFocusBox to move.
     */
    private void unlockFocus() {
        if (camera == null) return;

        try { camera.getCameraControl().cancelFocusAndMetering(); } catch (Throwable ignored) {}
        isFocusLocked = false;

        showAELock(false);
        if (focusBox != null) focusBox.removeCallbacks(hideFocusRunnable);
    }

    /**
     * Centers the indicator on the point, clamped inside the parent, and animates it. In lock mode
     * it stays up with the lock label; otherwise it fades 900 ms later.
     */
    private void showFocusBox(float xInParent, float yInParent, boolean lockMode) {
        if (focusBox == null) return;

        // Running animations and earlier offsets and scales are cleared, so each placement starts
        // from the same state.
        focusBox.animate().cancel();

        focusBox.setTranslationX(0f);
        focusBox.setTranslationY(0f);
        focusBox.setScaleX(1f);
        focusBox.setScaleY(1f);

        int size = focusBox.getWidth();
        // Falls back from measured width, to layout width, to 86 dp. WRAP_CONTENT and MATCH_PARENT
        // widths are negative, so they fall through too.
        if (size <= 0) {
            size = (focusBox.getLayoutParams() != null) ? focusBox.getLayoutParams().width : 0;
        }
        if (size <= 0) size = dp(86);

        View parent = (View) focusBox.getParent();
        if (parent == null) return;

        int pw = parent.getWidth();
        int ph = parent.getHeight();

        float left = xInParent - size / 2f;
        float top  = yInParent - size / 2f;

        // Keeps the box inside the parent. For example, size 86 and a touch at 40,300 give left
        // -3, clamped to 0, and top 257.
        left = Math.max(0, Math.min(left, pw - size));
        top  = Math.max(0, Math.min(top,  ph - size));

        Log.e("FOCUSDBG", "focusBox left/top layout=" + focusBox.getLeft() + "," + focusBox.getTop());
        Log.e("FOCUSDBG", "parent padTop=" + parent.getPaddingTop() + " y=" + yInParent);

        focusBox.setTranslationX(left);
        focusBox.setTranslationY(top);

        focusBox.setVisibility(View.VISIBLE);
        focusBox.setAlpha(1f);

        // Lock plays a press-in pulse from 1.28 to 0.88, then overshoots back to 1. No fade is
        // scheduled, so the box stays until unlocked.
        if (lockMode) {
            showAELock(true);

            focusBox.removeCallbacks(hideFocusRunnable);
            focusBox.setScaleX(1.28f);
            focusBox.setScaleY(1.28f);

            focusBox.animate()
                    .scaleX(0.88f).scaleY(0.88f)
                    .setDuration(110)
                    .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                    .withEndAction(() ->
                            focusBox.animate()
                                    .scaleX(1.0f).scaleY(1.0f)
                                    .setDuration(160)
                                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.25f))
                                    .start()
                    )
                    .start();

            isFocusLocked = true;
        } else {
            showAELock(false);

            focusBox.setScaleX(1.18f);
            focusBox.setScaleY(1.18f);

            focusBox.animate()
                    .scaleX(1.0f).scaleY(1.0f)
                    .setDuration(140)
                    .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                    .start();

            // Any earlier fade is removed before posting, so quick repeated taps keep the box
            // visible until 900 ms after the last one.
            focusBox.removeCallbacks(hideFocusRunnable);
            focusBox.postDelayed(hideFocusRunnable, 900);
        }
    }

    /* ============================================================
     * AE/AF LOCK UI
     * ============================================================ */
    private void showAELock(boolean show) {
        if (txtAELock == null) return;

        // Cancelling first matters: a running fade-out's end action would otherwise set the label
        // GONE right after it was shown again.
        txtAELock.animate().cancel();

        if (show) {
            // Only a hidden label gets the grow-in animation; an already visible one is just made
            // opaque, so repeated locks do not replay it.
            if (txtAELock.getVisibility() != View.VISIBLE) {
                txtAELock.setAlpha(1f);
                txtAELock.setScaleX(1.12f);
                txtAELock.setScaleY(1.12f);

                txtAELock.setVisibility(View.VISIBLE);

                // заавал дээр нь харагдуулна
                txtAELock.bringToFront();
                // Raising elevation draws the label above siblings that have their own elevation,
                // which bringToFront alone does not override.
                try { txtAELock.setTranslationZ(999f); } catch (Throwable ignored) {}

                txtAELock.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(160)
                        .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                        .start();
            } else {
                // аль хэдийн visible бол alpha-г заавал 1 хэвээр
                txtAELock.setAlpha(1f);
                txtAELock.bringToFront();
            }
        } else {
            // Fades out and sets GONE only at the end; an already hidden label is left alone.
            if (txtAELock.getVisibility() == View.VISIBLE) {
                txtAELock.animate()
                        .alpha(0f)
                        .setDuration(140)
                        .withEndAction(() -> txtAELock.setVisibility(View.GONE))
                        .start();
            }
        }
    }


    /* ============================================================
     * Capture
     * ============================================================ */
    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to request a fix.
        int fine = androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return (fine == android.content.pm.PackageManager.PERMISSION_GRANTED)
                || (coarse == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The suppression depends on the permission check below running before getCurrentLocation.
     */
    @SuppressLint("MissingPermission")
    private void takePhotoWithLiveLocation() {
        if (imageCapture == null) return;

        // Permission байхгүй бол GPS оролдохгүй шууд зураг авна
        if (!hasLocationPermission()) {
            takePhoto(null);
            return;
        }

        // Blocks a second capture while waiting for location. hideCapturedPreview, finishWithPath
        // or a capture error re-enables it.
        if (btnShutter != null) btnShutter.setEnabled(false);

        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        // A one-element array lets the lambdas share one flag. The handler and task listeners all
        // run on the main thread, so the first path to run wins and the others return.
        final boolean[] done = new boolean[]{false};

        // ✅ GPS удаавал хүлээхгүй: 900ms дотор fix олдохгүй бол байгаагаар нь зураг авна
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            // lastLocation хэрэглэхгүй, зөвхөн null
            takePhoto(null);
        };
        // Waits at most 900 ms. For example, a fix at 400 ms takes the photo with that location
        // and removes the timeout, while one at 1200 ms is ignored.
        main.postDelayed(timeout, 900L);

        // With a null cancellation token the request itself is never cancelled; a late result is
        // simply dropped by the done flag.
        com.google.android.gms.tasks.Task<android.location.Location> t =
                fusedLocationClient.getCurrentLocation(
                        com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
                        null
                );

        // A successful task can still carry a null location, which takePhoto treats as no
        // location.
        t.addOnSuccessListener(location -> {
            if (done[0]) return;
            done[0] = true;
            main.removeCallbacks(timeout);
            takePhoto(location); // ✅ fresh location
        }).addOnFailureListener(e -> {
            if (done[0]) return;
            done[0] = true;
            main.removeCallbacks(timeout);
            takePhoto(null);     // ✅ fallback: lastLocation хэрэглэхгүй
        });
    }

    /**
     * Saves one capture to a timestamped cache file, hides the capture controls at once and hands
     * the saved file to post-processing and the confirm view.
     */
    private void takePhoto(@Nullable android.location.Location location) {
        if (imageCapture == null) return;

        // The name already carries the final extension, because postProcessIfNeeded rewrites the
        // same path instead of renaming.
        final String ext = (optEncodingType == android.graphics.Bitmap.CompressFormat.PNG.ordinal()) ? ".png" : ".jpg";
        String ts = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        final File file = new File(getCacheDir(), "IMG_" + ts + ext);

        ImageCapture.Metadata meta = new ImageCapture.Metadata();
        // A given location is written by CameraX into the saved file's GPS tags, and copyExif
        // later carries those tags into the processed file.
        if (location != null) meta.setLocation(location);

        ImageCapture.OutputFileOptions outOpts =
                new ImageCapture.OutputFileOptions.Builder(file).setMetadata(meta).build();

        // The flash and the hiding of controls happen before takePicture, so feedback is immediate
        // rather than waiting for the save.
        flashOverlay();

        // Capture хийж байх үед зөвхөн image + confirm bar харагдъя
        if (btnShutter != null) btnShutter.setVisibility(View.GONE);
        if (btnCancel != null) btnCancel.setVisibility(View.GONE);
        if (btnSwitch != null) btnSwitch.setVisibility(View.GONE);
        if (btnFlash != null) btnFlash.setVisibility(View.GONE);

        if (focusBox != null) focusBox.setVisibility(View.GONE);
        if (txtZoom != null) txtZoom.setVisibility(View.GONE);
        if (zoomStrip != null) zoomStrip.setVisibility(View.GONE);
        if (txtAELock != null) txtAELock.setVisibility(View.GONE);

        // Callbacks arrive on the main executor, so the saved callback passes the heavy work to
        // ioExecutor.
        imageCapture.takePicture(
                outOpts,
                executor != null ? executor : ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        // Heavy work бүү main thread дээр хий
                        if (ioExecutor != null) {
                            ioExecutor.execute(() -> {
                                File f = file;
                                // A post-process failure is only logged, and the preview then
                                // shows whatever is at that path.
                                try { f = postProcessIfNeeded(f); } catch (Throwable t) { Log.e("InAppCamera", "postProcess failed", t); }
                                File finalF = f;
                                // Returns to the main thread because showCapturedPreview changes
                                // views.
                                runOnUiThread(() -> showCapturedPreview(finalF));
                            });
                        } else {
                            showCapturedPreview(file);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exc) {
                        Log.e("InAppCamera", "capture failed", exc);
                        // A capture failure restores controls, clears the confirm state and ends
                        // the screen as cancelled.
                        runOnUiThread(() -> {
                            if (btnShutter != null) btnShutter.setEnabled(true);
                            setResult(RESULT_CANCELED);
                            hideCapturedPreview(); // controls буцаана
                            finish();
                        });
                    }
                }
        );
    }

    // ===== PRE-CONFIRM UI =====
    private boolean isConfirming = false;

    /**
     * Enters the confirm state: keeps the file for Use or Retake, blocks preview gestures through
     * isConfirming, and shows the image over the camera.
     */
    private void showCapturedPreview(File f) {
        pendingFile = f;
        isConfirming = true;

        if (capturedPreview != null) {
            capturedPreview.setVisibility(View.VISIBLE);
            // Loads from the file URI, so the image shown is the processed file on disk.
            capturedPreview.setImageURI(Uri.fromFile(f));
            capturedPreview.setClickable(true);
            capturedPreview.setFocusable(true);
            capturedPreview.setOnTouchListener((v, ev) -> true); // дарсан touch зөвхөн дотоод бар/button-д л очно
        }
        if (confirmBar != null) confirmBar.setVisibility(View.VISIBLE);

    }

    /**
     * Leaves the confirm state and brings back the capture controls; the flash button follows the
     * same back-lens rule as bindCameraUseCases. The file itself is deleted only by onRetake.
     */
    private void hideCapturedPreview() {
        isConfirming = false;

        if (capturedPreview != null) {
            // Drops the reference to the previous capture's decoded image.
            capturedPreview.setImageDrawable(null);
            capturedPreview.setOnTouchListener(null);
            capturedPreview.setVisibility(View.GONE);
        }
        if (confirmBar != null) confirmBar.setVisibility(View.GONE);

        if (btnShutter != null) btnShutter.setVisibility(View.VISIBLE);
        if (btnCancel != null) btnCancel.setVisibility(View.VISIBLE);
        if (btnSwitch != null) btnSwitch.setVisibility(View.VISIBLE);
        if (btnFlash != null) btnFlash.setVisibility((lensFacing == androidx.camera.core.CameraSelector.LENS_FACING_BACK) ? View.VISIBLE : View.INVISIBLE);

        // The focus box, badge and lock label are not restored here; they reappear only through
        // their show methods.
        if (zoomStrip != null) zoomStrip.setVisibility(View.VISIBLE);

        if (btnShutter != null) btnShutter.setEnabled(true);
        pendingFile = null;
    }


    private void onRetake() {
        // discard the captured file
        try {
            // Deletion failures are ignored, and the confirm state is left either way.
            if (pendingFile != null && pendingFile.exists()) pendingFile.delete();
        } catch (Throwable ignored) {}

        hideCapturedPreview();
    }

    private void onUseThisPhoto() {
        if (pendingFile == null) return;

        try {
            // A failed album copy is logged and does not stop the result; the caller still gets
            // the cache path.
            if (optSaveToPhotoAlbum) {
                saveToAlbum(pendingFile);
            }
        } catch (Throwable t) {
            Log.e("InAppCamera", "saveToAlbum failed", t);
        }

        // Returns the cache file path, not a media store URI.
        finishWithPath(pendingFile);
        // A second tap before the delayed finish finds no file, so the album gets one copy.
        pendingFile = null;
    }

    @Override
    public void onBackPressed() {
        // Back during confirm acts as Retake, deleting the file and returning to the camera.
        // Otherwise it leaves with the default cancelled result.
        if (isConfirming) {
            onRetake();
            return;
        }
        super.onBackPressed();
    }


    /**
     * Sets RESULT_OK with the absolute path under imagePath, then finishes 120 ms later when the
     * preview view exists, or at once otherwise.
     */
    private void finishWithPath(File picked) {
        if (btnShutter != null) btnShutter.setEnabled(true);

        android.content.Intent data = new android.content.Intent();
        data.putExtra("imagePath", picked.getAbsolutePath());
        setResult(RESULT_OK, data);

        // дарж байгаа зургаа 1-2 кадр харуулаад хаагаарай (optional)
        if (previewView != null) previewView.postDelayed(this::finish, 120);
        else finish();
    }

    /**
     * Adds a temporary full-size white view: it fades to 90% in 35 ms, back to 0 in 140 ms, then
     * removes itself.
     */
    private void flashOverlay() {
        View target = null;

        // Prefers the root and falls back to the preview's parent; if neither is a ViewGroup, no
        // flash is shown.
        if (root instanceof ViewGroup) target = root;
        else if (previewView != null && previewView.getParent() instanceof ViewGroup) target = (View) previewView.getParent();

        if (!(target instanceof ViewGroup)) return;

        final ViewGroup group = (ViewGroup) target;
        final android.view.View overlay = new android.view.View(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(WHITE); // ✅ яг ижил цагаан
        overlay.setAlpha(0f);

        // Added as the last child, so it draws above earlier children unless they have higher
        // elevation.
        group.addView(overlay);

        overlay.animate()
                .alpha(0.90f)
                .setDuration(35)
                .withEndAction(() ->
                        overlay.animate()
                                .alpha(0f)
                                .setDuration(140)
                                .withEndAction(() -> {
                                    try { group.removeView(overlay); } catch (Throwable ignored) {}
                                })
                                .start()
                )
                .start();
    }

    /* ============================================================
     * Zoom / Torch
     * ============================================================ */
    private void applyZoom(float z, boolean showBadge) {
        // Before the first bind this does nothing, so callers still keep currentZoom as the stored
        // value. CameraX errors are swallowed.
        if (camera == null) return;
        try {
            camera.getCameraControl().setZoomRatio(z);
        } catch (Throwable ignored) {}
        if (showBadge) showZoomBadge(z);
    }

    /**
     * iOS-like "spring" feel without extra deps:
     * - animate toward an overshoot value (clamped to the zoom range), then settle exactly on the preset.
     */
    private void snapToPresetSpring(float presetZoom, boolean showBadge) {
        // The preset is clamped first, so an out-of-range request lands on the nearest end.
        presetZoom = clamp(presetZoom, minZoom, maxZoom);

        // Within 0.02 of the preset there is nothing to animate, so the value is applied directly.
        if (Math.abs(currentZoom - presetZoom) < 0.02f) {
            currentZoom = presetZoom;
            applyZoom(currentZoom, showBadge);
            updateZoomStrip(currentZoom);
            if (showBadge) showZoomBadge(currentZoom);
            return;
        }

        // For example, from 1.3 toward 2x, over is 2.08 clamped to 2. The 120 ms phase then runs
        // 1.3 to 2, and the 160 ms phase starts from 2.
        float over = (presetZoom == 2f) ? 2.08f : 0.94f;
        over = clamp(over, minZoom, maxZoom);

        android.animation.ValueAnimator overAnim =
                android.animation.ValueAnimator.ofFloat(currentZoom, over);
        overAnim.setDuration(120);
        overAnim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        // Every frame pushes the ratio to the camera and refreshes chips and badge, so their
        // selection flips when the value crosses 1.5 mid-animation.
        overAnim.addUpdateListener(a -> {
            currentZoom = (float) a.getAnimatedValue();
            applyZoom(currentZoom, false);
            updateZoomStrip(currentZoom);
            showZoomBadge(currentZoom);
        });

        android.animation.ValueAnimator settleAnim =
                android.animation.ValueAnimator.ofFloat(over, presetZoom);
        settleAnim.setDuration(160);
        settleAnim.setInterpolator(new android.view.animation.OvershootInterpolator(1.25f));
        settleAnim.addUpdateListener(a -> {
            currentZoom = (float) a.getAnimatedValue();
            applyZoom(currentZoom, false);
            updateZoomStrip(currentZoom);
            showZoomBadge(currentZoom);
        });

        // Settle starts when the first phase ends. Android also calls onAnimationEnd after a
        // cancel, so a cancelled first phase still starts it.
        overAnim.addListener(new SimpleAnimEndListener(settleAnim::start));
        overAnim.start();
    }

    private void updateZoomStrip(float z) {
        if (zoom1x == null || zoom2x == null) return;

        // The value 1.5 splits the chips: 1.49 highlights 1x and 1.5 highlights 2x, matching the
        // badge and the pinch snap.
        boolean is2x = (z >= 1.5f);

        // Selected chip + yellow text
        // Unselected chip + white text
        if (is2x) {
            chip1x.setBackgroundResource(rDrawable("zoom_chip_unselected"));
            chip2x.setBackgroundResource(rDrawable("zoom_chip_selected"));
            zoom1x.setTextColor(WHITE);
            zoom2x.setTextColor(IOS_YELLOW);
        } else {
            chip2x.setBackgroundResource(rDrawable("zoom_chip_unselected"));
            chip1x.setBackgroundResource(rDrawable("zoom_chip_selected"));
            zoom2x.setTextColor(WHITE);
            zoom1x.setTextColor(IOS_YELLOW);
        }
    }

    /**
     * Fades the focus box unless a lock is active. The lock is checked both before the fade and at
     * its end, so a lock taken in between keeps the box visible.
     */
    private final Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (focusBox == null) return;
            if (isFocusLocked) return;
            focusBox.animate()
                    .alpha(0f)
                    .setDuration(220)
                    .withEndAction(() -> {
                        if (!isFocusLocked) focusBox.setVisibility(android.view.View.GONE);
                    })
                    .start();
        }
    };

    /**
     * Fades the badge over 220 ms, then removes it from layout; each showZoomBadge call reposts
     * it.
     */
    private final Runnable hideZoomRunnable = new Runnable() {
        @Override
        public void run() {
            if (txtZoom == null) return;
            txtZoom.animate()
                    .alpha(0f)
                    .setDuration(220)
                    .withEndAction(() -> txtZoom.setVisibility(android.view.View.GONE))
                    .start();
        }
    };

    /**
     * Shows only the preset label, never the exact ratio; for example, 1.7 reads 2×. Each call
     * pushes the hide back to 650 ms after the latest update.
     */
    private void showZoomBadge(float z) {
        if (txtZoom == null) return;
        txtZoom.setText((z >= 1.5f) ? "2×" : "1×");
        txtZoom.setAlpha(1f);
        txtZoom.setVisibility(android.view.View.VISIBLE);
        txtZoom.removeCallbacks(hideZoomRunnable);
        txtZoom.postDelayed(hideZoomRunnable, 650);
    }

    private void applyTorch(boolean on) {
        if (camera == null) return;
        // CameraX errors are swallowed, while torchOn still records the request.
        try { camera.getCameraControl().enableTorch(on); } catch (Throwable ignored) {}
    }

    private void updateFlashIcon() {
        if (btnFlash == null) return;
        // The icon reflects torchOn, not a state read back from the camera.
        btnFlash.setImageResource(rDrawable(torchOn ? "ic_flash_on" : "ic_flash_off"));
    }

    /* ============================================================
     * Helpers
     * ============================================================ */
    private float clamp(float v, float min, float max) {
        // Bounds v to min..max; for example, 2.3 in 1..2 becomes 2 and 0.8 becomes 1.
        return Math.max(min, Math.min(max, v));
    }

    // -----------------------
// Post-process: rotate, crop, resize and re-encode in place
// -----------------------
    private File postProcessIfNeeded(File original) throws IOException {
        // Read original EXIF first (so we can copy into final file)
        androidx.exifinterface.media.ExifInterface originalExif = null;
        // Tags are read before the file is overwritten, because Bitmap.compress writes no EXIF and
        // the original values would otherwise be lost.
        try { originalExif = new androidx.exifinterface.media.ExifInterface(original.getAbsolutePath()); } catch (IOException ignored) {}

        // Resizing needs both targets; a single positive dimension is ignored.
        final boolean needResize = (optTargetWidth > 0 && optTargetHeight > 0);
        final boolean needRotate = optCorrectOrientation;
        final boolean isPng = (optEncodingType == android.graphics.Bitmap.CompressFormat.PNG.ordinal());

        // 1) Decode
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        // Full-resolution ARGB decode. A file that fails to decode is returned untouched: not
        // rotated, cropped or re-encoded.
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (bmp == null) return original;

        // 2) Rotate by EXIF (if requested)
        if (needRotate) {
            int rot = exifRotationDegrees(original);
            // Mirrored and transposed orientations are undone by a horizontal flip before the turn.
            boolean flip = originalExif != null && originalExif.isFlipped();
            if (rot != 0 || flip) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                if (flip) m.postScale(-1f, 1f);
                m.postRotate(rot);
                // A 90 or 270 degree matrix swaps width and height; for example, 4000x3000 becomes
                // 3000x4000.
                android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // The source is recycled only when a new bitmap came back.
                if (rotated != null) { bmp.recycle(); bmp = rotated; }
            }
        }

        // 2.5) Force 3:4 portrait crop (center-crop). Unturned pixels whose tag turns them by 90 or
        // 270 degrees lie sideways, so they are cut 4:3 and their width and height swap below.
        final boolean sideways = !needRotate && exifRotationDegrees(original) % 180 != 0;
        // An upright 3000x4000 image is already 0.75 and is left as is. An unturned 4000x3000 with
        // a 90 tag is already 4:3 and also stays.
        android.graphics.Bitmap cropped = cropCenterToAspect(bmp, sideways ? 4f / 3f : 3f / 4f);
        // cropCenterToAspect returns the same bitmap when no crop is needed, so recycling is
        // skipped then.
        if (cropped != null && cropped != bmp) {
            bmp.recycle();
            bmp = cropped;
        }

        // 3) Downscale to fit within target (if requested)
        if (needResize) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // Targets are swapped for sideways pixels so the upright view fits the requested box.
            // Ratios of 1 or more are skipped, so images are never enlarged. For example,
            // 2250x3000 into 1080x1440 gives 0.48 and becomes 1080x1440.
            float ratio = Math.min((float) (sideways ? optTargetHeight : optTargetWidth) / w,
                    (float) (sideways ? optTargetWidth : optTargetHeight) / h);
            if (ratio > 0 && ratio < 1f) {
                int nw = Math.max(1, Math.round(w * ratio));
                int nh = Math.max(1, Math.round(h * ratio));
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bmp, nw, nh, true);
                if (scaled != null) { bmp.recycle(); bmp = scaled; }
            }
        }

        // 4) Re-encode into the SAME file path (overwrite)
        android.graphics.Bitmap.CompressFormat fmt = isPng ? android.graphics.Bitmap.CompressFormat.PNG : android.graphics.Bitmap.CompressFormat.JPEG;
        // PNG ignores quality, so 100 is passed; JPEG uses the clamped option.
        int q = isPng ? 100 : clampInt(optQuality, 0, 100);

        try {
            // Opening with append false truncates the file, replacing CameraX's output in place.
            // The finally block recycles the bitmap even if compress throws.
            try (FileOutputStream fos = new FileOutputStream(original, false)) {
                bmp.compress(fmt, q, fos);
                fos.flush();
            }
        } finally {
            try { bmp.recycle(); } catch (Throwable ignored) {}
        }

        // 5) Copy EXIF into final (Orientation=1 when the pixels were turned upright, else the original tag)
        if (originalExif != null) {
            try {
                final androidx.exifinterface.media.ExifInterface finalExif =
                        new androidx.exifinterface.media.ExifInterface(original.getAbsolutePath());

                // Only the tags listed in EXIF_TAGS are copied; the rest of the original metadata
                // is not carried over.
                copyExif(originalExif, finalExif);

                // Already corrected => orientation must be normal; unturned pixels keep their tag
                finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, needRotate
                        ? String.valueOf(androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL)
                        : originalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION));

                // keep/create date fields consistent
                String dt = originalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME);
                // Falls back from DateTime to DateTimeOriginal to DateTimeDigitized; the first one
                // present fills whichever of the latter two is missing.
                if (dt == null) dt = originalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL);
                if (dt == null) dt = originalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_DIGITIZED);

                if (finalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL) == null && dt != null) {
                    finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL, dt);
                }
                if (finalExif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_DIGITIZED) == null && dt != null) {
                    finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_DIGITIZED, dt);
                }

                // Software, description and user comment are set after the copy, replacing any
                // copied values with fixed text.
                finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_SOFTWARE, "ExampleApp InAppCamera (CameraX)");
                finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_IMAGE_DESCRIPTION, "Captured via InAppCamera");
                // Records the crop and the requested target size; for example, no target gives
                // resize=0x0.
                finalExif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_USER_COMMENT,
                        "CameraX InAppCamera; crop=3:4; resize=" + optTargetWidth + "x" + optTargetHeight);

                // Rewrites the file with the new EXIF block. A failure is ignored, leaving the
                // re-encoded image without the new tags.
                finalExif.saveAttributes();
            } catch (IOException ignored) {}
        }

        // Always returns the same File, so callers keep using the original path.
        return original;
    }

    /**
     * Copies each listed tag that is present in from into to. Absent tags are skipped, so to keeps
     * whatever it already had for them.
     */
    private void copyExif(androidx.exifinterface.media.ExifInterface from,
                          androidx.exifinterface.media.ExifInterface to) {
        for (String tag : EXIF_TAGS) {
            String value = from.getAttribute(tag);
            if (value != null) to.setAttribute(tag, value);
        }
    }

    /**
     * Center-crops src to the given width/height ratio by trimming only the excess side. It
     * returns src itself when already at that ratio or empty.
     */
    private android.graphics.Bitmap cropCenterToAspect(android.graphics.Bitmap src, float targetW_overH) {
        if (src == null) return null;

        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return src;

        float srcRatio = (float) w / h;

        int cropW, cropH;
        int x, y;

        // For example, 4000x3000 to 0.75: ratio 1.33 is wider, so cropW is 2250, x is 875 and y is
        // 0.
        if (srcRatio > targetW_overH) {
            // too wide -> crop left/right
            cropH = h;
            cropW = Math.round(h * targetW_overH);
        } else if (srcRatio < targetW_overH) {
            // too tall -> crop top/bottom
            cropW = w;
            // For example, 3000x5000 to 0.75: ratio 0.6 is taller, so cropH is 4000 and y is 500.
            cropH = Math.round(w / targetW_overH);
        } else {
            return src;
        }

        x = Math.max(0, (w - cropW) / 2);
        y = Math.max(0, (h - cropH) / 2);

        // Returns a bitmap of the sub-rectangle; the caller recycles src when a different bitmap
        // comes back.
        return android.graphics.Bitmap.createBitmap(src, x, y, cropW, cropH);
    }

    /**
     * Returns 0, 90, 180 or 270 from the file's Orientation tag, or 0 when the file cannot be
     * read.
     */
    private int exifRotationDegrees(File file) {
        try {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file.getAbsolutePath());
            // Flipped and transposed orientations give the turn that follows their horizontal flip.
            return exif.getRotationDegrees();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Inserts a media store image row with the same name and MIME type, then streams the file's
     * bytes into it. Failures are logged, not thrown.
     */
    private void saveToAlbum(File src) {
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, src.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE,
                    (optEncodingType == android.graphics.Bitmap.CompressFormat.PNG.ordinal()) ? "image/png" : "image/jpeg");

            android.net.Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return;

            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri);
                 java.io.InputStream in = new FileInputStream(src)) {
                if (out == null) return;
                // Copies in 8 KB chunks until the end of the file.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
            }
        } catch (Throwable t) {
            Log.w("InAppCamera", "saveToAlbum failed", t);
        }
    }

    /**
     * Bounds an int to min..max; for example, quality 130 becomes 100.
     */
    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Converts dp to pixels with rounding; for example, density 2.75 turns 20 dp into 55 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /* ============================================================
     * Resource helpers
     * ============================================================ */
    private int rId(String name) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        return getResources().getIdentifier(name, "id", getPackageName());
    }
    private int rLayout(String name) {
        return getResources().getIdentifier(name, "layout", getPackageName());
    }
    private int rDrawable(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /* ============================================================
     * Small utils
     * ============================================================ */
    private static class SimpleAnimEndListener implements android.animation.Animator.AnimatorListener {
        /**
         * Adapter that runs one callback when an animator ends and ignores the start and repeat
         * callbacks.
         */
        private final Runnable onEnd;
        SimpleAnimEndListener(Runnable onEnd) { this.onEnd = onEnd; }

        @Override public void onAnimationStart(android.animation.Animator animation) {}
        @Override public void onAnimationRepeat(android.animation.Animator animation) {}
        @Override public void onAnimationCancel(android.animation.Animator animation) {}
        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
            // Also runs after a cancel, since Android calls onAnimationEnd following
            // onAnimationCancel.
            if (onEnd != null) onEnd.run();
        }
    }
}
