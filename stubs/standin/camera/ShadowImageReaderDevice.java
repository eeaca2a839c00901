/*
 * STAND-IN for the camera device (not a defect): the output side of the camera HAL. Robolectric's
 * ImageReader hands out images without planes; here each image the stand-in camera writes into a
 * reader's surface carries the JPEG bytes and the sensor timestamp that the camera gave it.
 */
package standin.camera;

@org.robolectric.annotation.Implements(android.media.ImageReader.class)
public class ShadowImageReaderDevice extends org.robolectric.shadows.ShadowImageReader {

    private static final java.util.Map<android.view.Surface, android.media.ImageReader> READERS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    @org.robolectric.annotation.RealObject private android.media.ImageReader reader;
    private final java.util.ArrayDeque<Object[]> written = new java.util.ArrayDeque<>();

    @Override
    @org.robolectric.annotation.Implementation
    protected android.view.Surface nativeGetSurface() {
        android.view.Surface surface = super.nativeGetSurface();
        READERS.put(surface, reader);
        return surface;
    }

    @Override
    @org.robolectric.annotation.Implementation(minSdk = 34, methodName = "nativeImageSetup")
    protected int nativeImageSetupFromU(android.media.Image image) {
        int status = super.nativeImageSetupFromU(image);
        if (status == 0) {
            Object[] frame;
            synchronized (written) { frame = written.poll(); }
            if (frame != null) {
                ShadowSurfaceImageDevice shadow = org.robolectric.shadow.api.Shadow.extract(image);
                shadow.setTimeStamp((Long) frame[0]);
                shadow.bytes = (byte[]) frame[1];
            }
        }
        return status;
    }

    /** The reader behind a capture target, or null when the surface is not an ImageReader's. */
    static android.media.ImageReader readerOf(android.view.Surface surface) {
        return READERS.get(surface);
    }

    /** Writes one buffer into the reader's surface, as the HAL does; the reader's listener hears of it. */
    static void write(android.media.ImageReader reader, long timestamp, byte[] bytes) {
        ShadowImageReaderDevice shadow = org.robolectric.shadow.api.Shadow.extract(reader);
        synchronized (shadow.written) { shadow.written.add(new Object[]{timestamp, bytes}); }
        android.view.Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @org.robolectric.annotation.Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowSurfaceImageDevice extends org.robolectric.shadows.ShadowImageReader.ShadowSurfaceImage {
        volatile byte[] bytes = new byte[0];

        @org.robolectric.annotation.Implementation
        protected android.media.Image.Plane[] getPlanes() {
            final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
            return new android.media.Image.Plane[]{new android.media.Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public java.nio.ByteBuffer getBuffer() { return buffer; }
            }};
        }

        @org.robolectric.annotation.Implementation
        protected int getPlaneCount() {
            return 1;
        }
    }
}
