/*
 * STAND-IN for the camera device (not a defect): the output side of the camera HAL. A JPEG
 * ImageReader that the stand-in camera writes into hands out images whose one plane carries the
 * JPEG bytes, with the sensor timestamp of their capture, as a camera's BLOB stream does; its
 * surface is one of the stand-in's own. Every other ImageReader stays Robolectric's native one.
 */
package standin.camera;

@org.robolectric.annotation.Implements(android.media.ImageReader.class)
public class ShadowImageReaderDevice extends org.robolectric.shadows.ShadowNativeImageReader {

    private static final java.util.Map<android.view.Surface, android.media.ImageReader> READERS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    @org.robolectric.annotation.RealObject private android.media.ImageReader reader;
    private final java.util.ArrayDeque<Object[]> written = new java.util.ArrayDeque<>();

    private boolean jpeg() {
        return reader.getImageFormat() == android.graphics.ImageFormat.JPEG;
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected synchronized void nativeInit(Object weakSelf, int width, int height, int maxImages, long usage,
                                           int hardwareBufferFormat, int dataSpace) {
        // For JPEG readers no native buffer queue is created, unlike Android's ImageReader, whose
        // init sets one up behind its surface; here images come only from what write queues.
        if (!jpeg()) super.nativeInit(weakSelf, width, height, maxImages, usage, hardwareBufferFormat, dataSpace);
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected android.view.Surface nativeGetSurface() {
        if (!jpeg()) return super.nativeGetSurface();
        android.view.Surface surface = ShadowSurfaceDevice.standIn();
        READERS.put(surface, reader);
        return surface;
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected android.view.Surface getSurface() {
        return jpeg() ? org.robolectric.util.ReflectionHelpers.getField(reader, "mSurface") : super.getSurface();
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected void nativeClose() {
        if (!jpeg()) super.nativeClose();
    }

    @Override
    @org.robolectric.annotation.Implementation(minSdk = 34, methodName = "nativeImageSetup")
    protected int nativeImageSetupPostT(android.media.Image image) {
        if (!jpeg()) return super.nativeImageSetupPostT(image);
        Object[] frame;
        synchronized (written) { frame = written.poll(); }
        if (frame == null) return 1; // ACQUIRE_NO_BUFS
        org.robolectric.util.ReflectionHelpers.setField(image, "mTimestamp", frame[0]);
        ((ShadowSurfaceImageDevice) org.robolectric.shadow.api.Shadow.extract(image)).bytes = (byte[]) frame[1];
        return 0; // ACQUIRE_SUCCESS
    }

    @Override
    @org.robolectric.annotation.Implementation
    protected void nativeReleaseImage(android.media.Image image) {
        if (((ShadowSurfaceImageDevice) org.robolectric.shadow.api.Shadow.extract(image)).bytes == null) super.nativeReleaseImage(image);
    }

    /** The reader behind a capture target, or null when the surface is not an ImageReader's. */
    static android.media.ImageReader readerOf(android.view.Surface surface) {
        return READERS.get(surface);
    }

    /** Queues one buffer in the reader, as the HAL does; the reader's listener hears of it. */
    static void write(android.media.ImageReader reader, long timestamp, byte[] bytes) {
        ShadowImageReaderDevice shadow = org.robolectric.shadow.api.Shadow.extract(reader);
        synchronized (shadow.written) { shadow.written.add(new Object[]{timestamp, bytes}); }
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.media.ImageReader.class, "postEventFromNative",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object.class, new java.lang.ref.WeakReference<>(reader)));
    }

    @org.robolectric.annotation.Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowSurfaceImageDevice extends org.robolectric.shadows.ShadowNativeImageReaderSurfaceImage {
        @org.robolectric.annotation.RealObject private Object image;
        volatile byte[] bytes;

        @Override
        @org.robolectric.annotation.Implementation
        protected synchronized Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            if (bytes == null) return super.nativeCreatePlanes(numPlanes, hardwareBufferFormat, usage);
            try {
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
                java.lang.reflect.Constructor<?> plane = planeClass.getDeclaredConstructor(
                        image.getClass(), int.class, int.class, java.nio.ByteBuffer.class);
                plane.setAccessible(true);
                Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
                java.lang.reflect.Array.set(planes, 0, plane.newInstance(image, 0, 0, java.nio.ByteBuffer.wrap(bytes)));
                return planes;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected synchronized int nativeGetFormat(int readerFormat) {
            return bytes == null ? super.nativeGetFormat(readerFormat) : readerFormat;
        }
    }
}
