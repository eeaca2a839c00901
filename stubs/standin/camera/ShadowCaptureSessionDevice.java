/*
 * STAND-IN for the camera device (not a defect): the capture session of the stand-in camera.
 * Robolectric's session answers no request; here every single, burst and repeating request goes
 * to StandInCamera, which answers it as the device would.
 */
package standin.camera;

@org.robolectric.annotation.Implements(
        value = android.hardware.camera2.impl.CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSessionDevice extends org.robolectric.shadows.ShadowCameraCaptureSessionImpl {

    @org.robolectric.annotation.RealObject private android.hardware.camera2.impl.CameraCaptureSessionImpl session;

    private static java.util.concurrent.Executor on(android.os.Handler handler) {
        // A null handler runs callbacks at once on whatever thread delivers them, unlike Android,
        // which posts them to the calling thread's looper and throws when that thread has none.
        return handler != null ? handler::post : Runnable::run;
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected int capture(android.hardware.camera2.CaptureRequest request,
                          android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                          android.os.Handler handler) {
        return StandInCamera.capture(session, java.util.List.of(request), on(handler), callback, false);
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected int captureSingleRequest(android.hardware.camera2.CaptureRequest request, java.util.concurrent.Executor executor,
                                       android.hardware.camera2.CameraCaptureSession.CaptureCallback callback) {
        return StandInCamera.capture(session, java.util.List.of(request), executor, callback, false);
    }

    @org.robolectric.annotation.Implementation
    protected int captureBurst(java.util.List<android.hardware.camera2.CaptureRequest> requests,
                               android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                               android.os.Handler handler) {
        return StandInCamera.capture(session, requests, on(handler), callback, false);
    }

    @org.robolectric.annotation.Implementation
    protected int captureBurstRequests(java.util.List<android.hardware.camera2.CaptureRequest> requests,
                                       java.util.concurrent.Executor executor,
                                       android.hardware.camera2.CameraCaptureSession.CaptureCallback callback) {
        return StandInCamera.capture(session, requests, executor, callback, false);
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected int setRepeatingRequest(android.hardware.camera2.CaptureRequest request,
                                      android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                                      android.os.Handler handler) {
        return StandInCamera.capture(session, java.util.List.of(request), on(handler), callback, true);
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected int setSingleRepeatingRequest(android.hardware.camera2.CaptureRequest request, java.util.concurrent.Executor executor,
                                            android.hardware.camera2.CameraCaptureSession.CaptureCallback callback) {
        return StandInCamera.capture(session, java.util.List.of(request), executor, callback, true);
    }

    @org.robolectric.annotation.Implementation
    protected int setRepeatingBurst(java.util.List<android.hardware.camera2.CaptureRequest> requests,
                                    android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                                    android.os.Handler handler) {
        return StandInCamera.capture(session, requests, on(handler), callback, true);
    }

    @org.robolectric.annotation.Implementation
    protected int setRepeatingBurstRequests(java.util.List<android.hardware.camera2.CaptureRequest> requests,
                                            java.util.concurrent.Executor executor,
                                            android.hardware.camera2.CameraCaptureSession.CaptureCallback callback) {
        return StandInCamera.capture(session, requests, executor, callback, true);
    }

    @org.robolectric.annotation.Implementation
    protected void stopRepeating() {
        StandInCamera.stopRepeating(session);
    }

    @org.robolectric.annotation.Implementation
    protected void abortCaptures() {
        StandInCamera.stopRepeating(session);
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected void close() {
        StandInCamera.stopRepeating(session);
        super.close();
    }
}
