/*
 * STAND-IN for the camera device (not a defect): under native graphics a SurfaceTexture has no
 * native buffer queue here, so a Surface made from one would be invalid and the camera could not
 * stream into it. Such a Surface gets a handle of the stand-in's own, valid until released; every
 * other Surface (windows, ImageReaders) stays Robolectric's native one.
 */
package standin.camera;

@org.robolectric.annotation.Implements(android.view.Surface.class)
public class ShadowSurfaceDevice extends org.robolectric.shadows.ShadowNativeSurface {

    private static final java.util.Map<Long, android.graphics.SurfaceTexture> TEXTURES =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong();

    @org.robolectric.annotation.Implementation
    protected static long nativeCreateFromSurfaceTexture(android.graphics.SurfaceTexture surfaceTexture) {
        long handle = NEXT.decrementAndGet();
        TEXTURES.put(handle, surfaceTexture);
        return handle;
    }

    @org.robolectric.annotation.Implementation
    protected static boolean nativeIsValid(long nativeObject) {
        return TEXTURES.containsKey(nativeObject) || (nativeObject > 0 && org.robolectric.shadows.ShadowNativeSurface.nativeIsValid(nativeObject));
    }

    @org.robolectric.annotation.Implementation
    protected static void nativeRelease(long nativeObject) {
        if (TEXTURES.remove(nativeObject) == null && nativeObject > 0) org.robolectric.shadows.ShadowNativeSurface.nativeRelease(nativeObject);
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
