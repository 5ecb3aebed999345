/*
 * Stand-in for the display side of a SurfaceView. Robolectric's holder has no Surface at all,
 * where a phone's always has one, and no surface is ever created for it. This shadow's holder
 * has a Surface, and attaching the view to a window creates the surface, telling the holder's
 * callbacks as a phone does.
 */
package eu.norlabex.host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Only surfaceCreated is sent; a phone also sends surfaceChanged after it, and
        // surfaceDestroyed on detach, which this stub never does.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    private static final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
