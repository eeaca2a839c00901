/*
 * STAND-IN for the camera device (not a defect): what the host's renderer cannot give under
 * Robolectric. A TextureView gets a SurfaceTexture once it is attached and has a size, as a
 * hardware draw would give it, and each preview frame the stand-in camera sends is reported to the
 * view's listener (onSurfaceTextureUpdated).
 */
package standin.camera;

import static org.robolectric.util.reflector.Reflector.reflector;

@org.robolectric.annotation.Implements(android.view.TextureView.class)
public class ShadowTextureViewDevice extends org.robolectric.shadows.ShadowTextureView {

    private static final java.util.Set<android.view.TextureView> LIVE =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()));

    @org.robolectric.annotation.RealObject private android.view.TextureView view;
    private final java.util.concurrent.atomic.AtomicBoolean framePending = new java.util.concurrent.atomic.AtomicBoolean();

    @org.robolectric.annotation.Filter(order = org.robolectric.annotation.Filter.Order.AFTER)
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureViewReflector fields = reflector(TextureViewReflector.class, view);
        if (fields.getSurface() != null || !view.isAttachedToWindow() || width <= 0 || height <= 0) return;
        // The texture is made here, when the size changes, unlike Android, which makes it during
        // the first hardware draw; a detached or zero-sized view gets none.
        android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        fields.setSurface(texture);
        LIVE.add(view);
        android.view.TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) listener.onSurfaceTextureAvailable(texture, width, height);
    }

    /**
     * No hardware layer here: a software draw (a screenshot) draws the view in place, not through
     * a drawing cache that would erase what lies under the view.
     */
    @org.robolectric.annotation.Implementation
    protected int getLayerType() {
        // Fixed at LAYER_TYPE_NONE, unlike Android's TextureView, which always reports
        // LAYER_TYPE_HARDWARE.
        return android.view.View.LAYER_TYPE_NONE;
    }

    /**
     * A preview frame reached every live texture: each view hears of it on its own thread. Frames
     * that come while the view has not yet taken the last one are dropped, as a texture keeps
     * only its newest frame.
     */
    static void frameAvailable() {
        android.view.TextureView[] views;
        synchronized (LIVE) { views = LIVE.toArray(new android.view.TextureView[0]); }
        for (android.view.TextureView v : views) {
            ShadowTextureViewDevice shadow = org.robolectric.shadow.api.Shadow.extract(v);
            if (!shadow.framePending.compareAndSet(false, true)) continue;
            v.post(() -> {
                shadow.framePending.set(false);
                android.graphics.SurfaceTexture texture = v.getSurfaceTexture();
                android.view.TextureView.SurfaceTextureListener listener = v.getSurfaceTextureListener();
                if (texture != null && listener != null) listener.onSurfaceTextureUpdated(texture);
            });
        }
    }

    @org.robolectric.util.reflector.ForType(android.view.TextureView.class)
    interface TextureViewReflector {
        @org.robolectric.util.reflector.Accessor("mSurface")
        android.graphics.SurfaceTexture getSurface();

        @org.robolectric.util.reflector.Accessor("mSurface")
        void setSurface(android.graphics.SurfaceTexture surface);
    }
}
