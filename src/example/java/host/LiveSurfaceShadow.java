package host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for a live surface: Robolectric's SurfaceView holder has no surface, while on a
 * device the window gives each SurfaceView a valid one, with a frame of the view's size.
 */
@Implements(SurfaceView.class)
public class LiveSurfaceShadow extends ShadowSurfaceView {
    private final LiveHolder holder = new LiveHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    private final class LiveHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
