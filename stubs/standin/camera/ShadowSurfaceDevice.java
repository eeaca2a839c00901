/*
 * STAND-IN for the camera device (not a defect): under native graphics a SurfaceTexture has no
 * native buffer queue here, so a Surface made from one would be invalid and the camera could not
 * stream into it. Such a Surface, and the one of a JPEG ImageReader that the camera writes into,
 * gets a handle of the stand-in's own, valid until released; every other Surface (windows, other
 * ImageReaders) stays Robolectric's native one.
 */
package standin.camera;

@org.robolectric.annotation.Implements(android.view.Surface.class)
public class ShadowSurfaceDevice extends org.robolectric.shadows.ShadowNativeSurface {

    private static final java.util.Set<Long> HANDLES = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong();

    /** A valid Surface that only the stand-in camera writes into. */
    static android.view.Surface standIn() {
        android.view.Surface surface = new android.view.Surface();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(surface, "setNativeObjectLocked",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, nativeCreateFromSurfaceTexture(null)));
        return surface;
    }

    @org.robolectric.annotation.Implementation
    protected static long nativeCreateFromSurfaceTexture(android.graphics.SurfaceTexture surfaceTexture) {
        // The texture argument is ignored: each call hands out a fresh negative handle, unlike
        // Android, which builds the Surface on the texture's own buffer queue.
        long handle = NEXT.decrementAndGet();
        HANDLES.add(handle);
        return handle;
    }

    @org.robolectric.annotation.Implementation
    protected static boolean nativeIsValid(long nativeObject) {
        return HANDLES.contains(nativeObject) || (nativeObject > 0 && org.robolectric.shadows.ShadowNativeSurface.nativeIsValid(nativeObject));
    }

    @org.robolectric.annotation.Implementation
    protected static void nativeRelease(long nativeObject) {
        if (!HANDLES.remove(nativeObject) && nativeObject > 0) org.robolectric.shadows.ShadowNativeSurface.nativeRelease(nativeObject);
    }

    @org.robolectric.annotation.Implementation
    protected static int nativeGetWidth(long nativeObject) {
        return nativeObject < 0 ? 0 : org.robolectric.shadows.ShadowNativeSurface.nativeGetWidth(nativeObject);
    }

    @org.robolectric.annotation.Implementation
    protected static int nativeGetHeight(long nativeObject) {
        return nativeObject < 0 ? 0 : org.robolectric.shadows.ShadowNativeSurface.nativeGetHeight(nativeObject);
    }
}
