/*
 * STAND-IN for the camera device (not a defect): two cameras, back "0" and front "1", that the
 * real CameraX (camera2 backend) opens through Robolectric's camera manager. The device answers
 * each capture request with a capture result, streams repeating requests as preview frames, and
 * fills a JPEG ImageReader with a picture it draws itself, at the size asked for and with the EXIF
 * orientation that the request's JPEG_ORIENTATION asks for, as a camera HAL writes it. From a
 * test's own call it stores its stills mirrored, with the EXIF tag that mirrors them back.
 */
package standin.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

public final class StandInCamera {

    public static final String BACK = "0", FRONT = "1";
    private static final int SENSOR_WIDTH = 1440, SENSOR_HEIGHT = 1080;
    private static final long FRAME_MS = 33;

    private static final java.util.concurrent.ScheduledExecutorService SENSOR =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-camera-sensor");
                t.setDaemon(true);
                return t;
            });
    private static final java.util.concurrent.atomic.AtomicInteger SEQUENCE = new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicLong FRAME = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.Map<Object, java.util.concurrent.ScheduledFuture<?>> STREAMS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, CaptureRequest> REPEATING = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<String> FOCUS_LOCKED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static volatile boolean failStillCaptures, mirrorStills;

    private StandInCamera() {}

    /** Registers both cameras with the host's camera manager. */
    static void plugIn(android.content.Context context) {
        org.robolectric.shadows.ShadowCameraManager manager =
                org.robolectric.shadow.api.Shadow.extract(context.getSystemService(android.hardware.camera2.CameraManager.class));
        manager.addCamera(BACK, characteristics(true));
        manager.addCamera(FRONT, characteristics(false));
        failStillCaptures = false;
        mirrorStills = false;
        REPEATING.clear();
        FOCUS_LOCKED.clear();
    }

    /** CameraX keeps one provider per process: it is shut down, so the next host starts afresh. */
    static void unplug(android.content.Context context) {
        try {
            androidx.camera.lifecycle.ProcessCameraProvider.getInstance(context)
                    .get(5, java.util.concurrent.TimeUnit.SECONDS)
                    .shutdownAsync().get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        for (java.util.concurrent.ScheduledFuture<?> stream : STREAMS.values()) stream.cancel(false);
        STREAMS.clear();
    }

    /** From a test's own call: the device fails every still capture (true) or takes them (false). */
    public static void failStillCaptures(boolean fail) {
        failStillCaptures = fail;
    }

    /** From a test's own call: stills are stored flipped left to right and tagged with that flip. */
    public static void mirrorStills(boolean mirror) {
        mirrorStills = mirror;
    }

    /** The request that the camera with this id repeats now (preview, torch, zoom, metering), or null. */
    public static CaptureRequest repeatingRequest(String cameraId) {
        return REPEATING.get(cameraId);
    }

    private static CameraCharacteristics characteristics(boolean back) {
        CameraCharacteristics c = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics s = org.robolectric.shadow.api.Shadow.extract(c);
        org.robolectric.shadows.StreamConfigurationMapBuilder streams = org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder();
        // PRIVATE (0x22), YUV_420_888 (0x23) and the HAL's BLOB (0x21) for JPEG.
        for (int format : new int[]{0x22, 0x23, 0x21}) {
            streams.addOutputSize(format, new android.util.Size(SENSOR_WIDTH, SENSOR_HEIGHT));
            streams.addOutputSize(format, new android.util.Size(640, 480));
        }
        s.set(CameraCharacteristics.LENS_FACING, back ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new android.graphics.Rect(0, 0, SENSOR_WIDTH, SENSOR_HEIGHT));
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new android.util.Size(SENSOR_WIDTH, SENSOR_HEIGHT));
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new android.util.SizeF(5.6f, 4.2f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{back ? 4.2f : 2.8f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new android.util.Range<>(1f, back ? 4f : 2f));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, back ? 4f : 2f);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back ? new int[]{0, 1, 2, 3} : new int[]{0, 1});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[]{0, 1, 3, 4} : new int[]{0});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new android.util.Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new android.util.Rational(1, 6));
        @SuppressWarnings("unchecked")
        android.util.Range<Integer>[] fps = new android.util.Range[]{new android.util.Range<>(15, 30), new android.util.Range<>(30, 30)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        return c;
    }

    /** A request, burst or repeating request sent to the session; returns its sequence id. */
    static int capture(android.hardware.camera2.CameraCaptureSession session, java.util.List<CaptureRequest> requests,
                       java.util.concurrent.Executor executor, android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                       boolean repeating) {
        final int sequence = SEQUENCE.incrementAndGet();
        final java.util.List<CaptureRequest> burst = new java.util.ArrayList<>(requests);
        final Runnable answer = () -> executor.execute(() -> answer(session, burst, callback, sequence, repeating));
        if (!repeating) {
            SENSOR.execute(answer);
            return sequence;
        }
        REPEATING.put(session.getDevice().getId(), burst.get(burst.size() - 1));
        java.util.concurrent.ScheduledFuture<?> previous =
                STREAMS.put(session, SENSOR.scheduleAtFixedRate(answer, 0, FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS));
        if (previous != null) previous.cancel(false);
        return sequence;
    }

    static void stopRepeating(android.hardware.camera2.CameraCaptureSession session) {
        // Stopping sends no onCaptureSequenceCompleted, unlike Android, which reports the end of a
        // repeating sequence once its last frame is done.
        java.util.concurrent.ScheduledFuture<?> stream = STREAMS.remove(session);
        if (stream != null) stream.cancel(false);
    }

    private static void answer(android.hardware.camera2.CameraCaptureSession session, java.util.List<CaptureRequest> requests,
                               android.hardware.camera2.CameraCaptureSession.CaptureCallback callback, int sequence, boolean repeating) {
        String cameraId = session.getDevice().getId();
        long frame = 0;
        for (CaptureRequest request : requests) {
            // Frame numbers come from one counter shared by both cameras and all sessions, unlike
            // Android, where each camera device numbers its own frames.
            frame = FRAME.incrementAndGet();
            long timestamp = System.nanoTime();
            if (callback != null) callback.onCaptureStarted(session, request, timestamp, frame);
            android.media.ImageReader jpegReader = null;
            for (android.view.Surface target : request.getTargets()) {
                android.media.ImageReader reader = ShadowImageReaderDevice.readerOf(target);
                if (reader != null && reader.getImageFormat() == android.graphics.ImageFormat.JPEG) jpegReader = reader;
            }
            if (jpegReader != null && failStillCaptures) {
                if (callback != null) callback.onCaptureFailed(session, request,
                        new android.hardware.camera2.CaptureFailure(request, android.hardware.camera2.CaptureFailure.REASON_ERROR,
                                false, sequence, frame, null));
                continue;
            }
            if (jpegReader != null) {
                ShadowImageReaderDevice.write(jpegReader, timestamp,
                        jpeg(cameraId, jpegReader.getWidth(), jpegReader.getHeight(), request));
            }
            if (callback != null) callback.onCaptureCompleted(session, request, result(cameraId, request, sequence, frame, timestamp));
        }
        if (callback != null && !repeating) callback.onCaptureSequenceCompleted(session, sequence, frame);
        // Preview targets get no pixels: a repeating frame only tells live TextureViews of it,
        // unlike a device, which fills a buffer in each target Surface.
        if (repeating) ShadowTextureViewDevice.frameAvailable();
    }

    private static android.hardware.camera2.TotalCaptureResult result(String cameraId, CaptureRequest request, int sequence,
                                                                       long frame, long timestamp) {
        android.hardware.camera2.TotalCaptureResult result = new android.hardware.camera2.TotalCaptureResult(cameraId,
                new android.hardware.camera2.impl.CameraMetadataNative(), request, sequence, frame,
                new java.util.ArrayList<>(), -1, new android.hardware.camera2.impl.PhysicalCaptureResultInfo[0]);
        // The constructor moves the metadata; the values go into the result's own copy.
        android.hardware.camera2.impl.CameraMetadataNative values =
                org.robolectric.util.ReflectionHelpers.getField(result, "mResults");
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        // Request values are echoed unchanged, unlike a device, which reports what it actually
        // applied, such as a crop region clamped to the sensor.
        echo(values, request, CaptureRequest.CONTROL_MODE, CaptureResult.CONTROL_MODE);
        echo(values, request, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE);
        echo(values, request, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        echo(values, request, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE);
        echo(values, request, CaptureRequest.CONTROL_AE_REGIONS, CaptureResult.CONTROL_AE_REGIONS);
        echo(values, request, CaptureRequest.CONTROL_AF_REGIONS, CaptureResult.CONTROL_AF_REGIONS);
        echo(values, request, CaptureRequest.CONTROL_AWB_REGIONS, CaptureResult.CONTROL_AWB_REGIONS);
        echo(values, request, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        echo(values, request, CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);
        echo(values, request, CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureResult.CONTROL_CAPTURE_INTENT);
        echo(values, request, CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO);
        echo(values, request, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION);
        echo(values, request, CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE);
        echo(values, request, CaptureRequest.JPEG_ORIENTATION, CaptureResult.JPEG_ORIENTATION);
        echo(values, request, CaptureRequest.JPEG_QUALITY, CaptureResult.JPEG_QUALITY);

        // Focus: a trigger START locks it until a CANCEL; otherwise continuous modes report focused.
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        // A START trigger locks focus at once, unlike a device, which scans first and may lock
        // unfocused (NOT_FOCUSED_LOCKED).
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) FOCUS_LOCKED.add(cameraId);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) FOCUS_LOCKED.remove(cameraId);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        if (afMode != null && afMode != CaptureRequest.CONTROL_AF_MODE_OFF) {
            afState = FOCUS_LOCKED.contains(cameraId) ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        values.set(CaptureResult.CONTROL_AF_STATE, afState);
        // Exposure and white balance report converged on every frame, with no searching or
        // precapture state, unlike a device while it meters.
        values.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        values.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        values.set(CaptureResult.FLASH_STATE, !BACK.equals(cameraId) ? CaptureResult.FLASH_STATE_UNAVAILABLE
                : (flash != null && flash == CaptureRequest.FLASH_MODE_TORCH) ? CaptureResult.FLASH_STATE_FIRED
                : CaptureResult.FLASH_STATE_READY);
        values.set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY);
        return result;
    }

    private static <T> void echo(android.hardware.camera2.impl.CameraMetadataNative values, CaptureRequest request,
                                 CaptureRequest.Key<T> asked, CaptureResult.Key<T> answered) {
        T value = request.get(asked);
        if (value != null) values.set(answered, value);
    }

    /**
     * The still picture: a scene (sky, ground, a sun at its top left) drawn on the sensor as the
     * lens lays it there, so that turning the buffer by JPEG_ORIENTATION shows it upright. The
     * orientation goes into the EXIF, with make, model and the capture time.
     */
    private static byte[] jpeg(String cameraId, int width, int height, CaptureRequest request) {
        Integer asked = request.get(CaptureRequest.JPEG_ORIENTATION);
        int orientation = asked == null ? 0 : ((asked % 360) + 360) % 360;
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        boolean sideways = orientation == 90 || orientation == 270;
        float sceneWidth = sideways ? height : width, sceneHeight = sideways ? width : height;

        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(picture);
        if (mirrorStills) canvas.scale(-1f, 1f, width / 2f, height / 2f);
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(-orientation);
        canvas.translate(-sceneWidth / 2f, -sceneHeight / 2f);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xFF4A90D9);
        canvas.drawRect(0, 0, sceneWidth, sceneHeight, paint);
        paint.setColor(0xFF3C8D3C);
        canvas.drawRect(0, sceneHeight * 2 / 3f, sceneWidth, sceneHeight, paint);
        paint.setColor(0xFFFFD60A);
        canvas.drawCircle(sceneWidth / 5f, sceneHeight / 6f, Math.min(sceneWidth, sceneHeight) / 10f, paint);

        java.io.File file = null;
        try {
            file = java.io.File.createTempFile("standin-camera", ".jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality == null ? 95 : quality, out);
            }
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file.getAbsolutePath());
            exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, String.valueOf(mirrorStills
                    ? (orientation == 90 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE
                    : orientation == 180 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL
                    : orientation == 270 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE
                    : androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL)
                    : orientation == 90 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90
                    : orientation == 180 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180
                    : orientation == 270 ? androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270
                    : androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL));
            exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MAKE, "StandIn");
            exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MODEL, "camera " + cameraId);
            exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME,
                    new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
            exif.saveAttributes();
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally {
            picture.recycle();
            if (file != null) file.delete();
        }
    }
}
