/*
 * Keeps the AIR runtime's window surface in step with the Android layout after the soft keyboard
 * closes or the window moves. The AIR call "start" creates one Controller and posts its start to
 * the main thread. There it registers activity lifecycle callbacks, and bind finds the
 * com.adobe.air.AIRWindowSurfaceView, resolves its members through AirAccess and listens for
 * layout and surface events. Those events, and activity resumes, go through schedule, which waits
 * 300 ms and then runs settle. settle asks WindowRepairPolicy whether to act and, if so, calls
 * AirAccess.synchronize and sends a "windowSynchronized" status event carrying the height.
 * Disposing the context posts stop, which ends everything for good.
 */
package com.evtavio.window;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Every context type gets the same InsetsContext, and the extension-level initialize and dispose
 * do nothing.
 */
public final class WindowInsetsExtension implements FREExtension {
    @Override
    public FREContext createContext(String contextType) {
        return new InsetsContext();
    }

    @Override public void initialize() {}
    @Override public void dispose() {}

    /**
     * Owns at most one Controller at a time; the field is cleared on dispose, so a later "start"
     * builds a fresh one.
     */
    public static final class InsetsContext extends FREContext {
        private Controller controller;

        @Override
        public Map<String, FREFunction> getFunctions() {
            Map<String, FREFunction> functions = new HashMap<>();
            functions.put("start", (context, args) -> {
                // Returns false and creates nothing below API 30, since imeVisible relies on
                // WindowInsets.isVisible, which appeared in that level.
                final boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                if (supported && controller == null) {
                    controller = new Controller(this);
                    // All Controller work runs on the main looper, so its plain fields are only
                    // read and written from that one thread.
                    controller.handler.post(controller::start);
                }
                // If the boolean can't be wrapped, the caller receives null instead of an
                // exception.
                try { return FREObject.newObject(supported); }
                catch (Exception ignored) { return null; }
            });
            return functions;
        }

        @Override
        public void dispose() {
            final Controller value = controller;
            // The field is cleared at once, but the stop itself is posted so it runs on the main
            // thread after any pending start.
            controller = null;
            if (value != null) value.handler.post(value::stop);
        }
    }

    private static final class Controller
            implements Application.ActivityLifecycleCallbacks,
            ViewTreeObserver.OnGlobalLayoutListener,
            SurfaceHolder.Callback {
        static final String TAG = "EvtavioWindowInsets";

        final InsetsContext context;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runnables are kept in fields because each method reference builds a new object, and
         * removeCallbacks only cancels the exact instance that was posted.
         */
        final Runnable settle = this::settle;
        final Runnable bindRetry = this::bind;

        Application application;
        Activity activity;
        SurfaceView surface;
        AirAccess access;
        /**
         * stopped and disabled are final states; active is false while the bound activity is
         * paused; originChanged forces a repair even when the heights already agree.
         */
        boolean stopped;
        boolean disabled;
        boolean active = true;
        boolean originChanged;
        int corrections;
        /**
         * Never reset, so the cap of eight retries covers the controller's whole life, not each
         * bind.
         */
        int bindAttempts;
        String lastGeometry;
        String lastSignature;
        Boolean lastImeVisible;

        Controller(InsetsContext context) { this.context = context; }

        void start() {
            if (stopped || disabled) return;
            activity = context.getActivity();
            if (activity == null) {
                retryBind();
                return;
            }
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
            bind();
        }

        private void retryBind() {
            // Up to eight retries, 200 ms apart, about 1.6 s of waiting before giving up.
            if (stopped || disabled || ++bindAttempts > 8) return;
            handler.postDelayed(bindRetry, 200L);
        }

        /**
         * Depth-first search in child order that returns the first match; the exact class name is
         * compared, so subclasses don't match.
         */
        private static SurfaceView find(View view) {
            if (view instanceof SurfaceView
                    && "com.adobe.air.AIRWindowSurfaceView".equals(view.getClass().getName())) {
                return (SurfaceView) view;
            }
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); ++index) {
                    final SurfaceView result = find(group.getChildAt(index));
                    if (result != null) return result;
                }
            }
            return null;
        }

        private void bind() {
            if (stopped || disabled) return;
            final Activity value = context.getActivity();
            if (value == null) {
                retryBind();
                return;
            }
            // A start() without an activity retries here, so the callbacks are registered now.
            if (application == null) {
                application = value.getApplication();
                application.registerActivityLifecycleCallbacks(this);
            }
            final SurfaceView candidate = find(value.getWindow().getDecorView());
            if (candidate == null) { retryBind(); return; }
            // Already bound to this view, so a bind from each resume costs only the tree search.
            if (surface == candidate) return;

            // The old listeners and cached state are dropped before the new view is checked; if
            // its members can't be resolved, the controller is disabled.
            detach();
            try {
                access = new AirAccess(candidate.getClass());
            } catch (Throwable error) {
                disable(error);
                return;
            }
            activity = value;
            surface = candidate;
            // A new surface always counts as moved, so its first settle can repair even when the
            // heights match.
            originChanged = true;
            surface.getViewTreeObserver().addOnGlobalLayoutListener(this);
            surface.getHolder().addCallback(this);
            // Takes the first layout sample now; detach cleared lastSignature, so this sample
            // always passes the duplicate check.
            onGlobalLayout();
            schedule();
        }

        private Boolean imeVisible() {
            // null means unknown, and the policy acts only on a definite false.
            if (surface == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
            final WindowInsets insets = surface.getRootWindowInsets();
            return insets == null ? null : insets.isVisible(WindowInsets.Type.ime());
        }

        @Override
        public void onGlobalLayout() {
            if (stopped || disabled || surface == null) return;
            final int[] screen = new int[2];
            final int[] window = new int[2];
            surface.getLocationOnScreen(screen);
            surface.getLocationInWindow(window);
            final Rect frame = new Rect();
            surface.getWindowVisibleDisplayFrame(frame);
            final Boolean imeVisible = imeVisible();
            // Example: a 1080x2200 view at screen (0,120) and window (0,0) gives
            // "1080,2200,0,120,0,0"; the signature then adds keyboard state and the visible
            // frame's top and bottom.
            final String geometry = surface.getWidth() + "," + surface.getHeight()
                    + ',' + screen[0] + ',' + screen[1]
                    + ',' + window[0] + ',' + window[1];
            final String signature = geometry + ',' + imeVisible
                    + ',' + frame.top + ',' + frame.bottom;
            // Identical samples are dropped, so repeated layout passes don't keep restarting the
            // timer.
            if (signature.equals(lastSignature)) return;
            // A size or position change counts only after the first sample, because lastGeometry
            // is null until then.
            if (lastGeometry != null && !geometry.equals(lastGeometry)) originChanged = true;
            // Only a change from visible to hidden marks a move; a change from null to false does
            // not.
            if (Boolean.TRUE.equals(lastImeVisible) && Boolean.FALSE.equals(imeVisible)) {
                originChanged = true;
            }
            lastImeVisible = imeVisible;
            lastGeometry = geometry;
            lastSignature = signature;
            schedule();
        }

        private void schedule() {
            // Debounce: each event restarts a 300 ms wait, so settle runs once things have been
            // quiet that long; nothing is posted while paused.
            handler.removeCallbacks(settle);
            if (!stopped && !disabled && active) handler.postDelayed(settle, 300L);
        }

        private void settle() {
            if (stopped || disabled || !active
                    || surface == null || !surface.isAttachedToWindow()
                    || !surface.getHolder().getSurface().isValid()) return;
            try {
                final int[] screen = new int[2];
                surface.getLocationOnScreen(screen);
                final Rect visible = new Rect();
                surface.getWindowVisibleDisplayFrame(visible);
                final Rect buffer = surface.getHolder().getSurfaceFrame();
                final int width = surface.getWidth();
                final int height = surface.getHeight();
                final int cached = access.height.getInt(surface);
                final int skip = access.skip.getInt(surface);
                final Boolean imeVisible = imeVisible();
                // Example: screen y 120, height 2200, visible frame from 0 to 2340: 0 <= 120 and
                // 2340 >= 2320, so the view is fully visible.
                final boolean fullyVisible = visible.top <= screen[1]
                        && visible.bottom >= screen[1] + height;
                if (!WindowRepairPolicy.shouldRepair(active, imeVisible, fullyVisible,
                        width, height, buffer.width(), buffer.height(),
                        cached, skip, originChanged)) return;

                // Cleared before the call; if synchronize throws, disable follows anyway.
                originChanged = false;
                access.synchronize(surface);
                ++corrections;
                Log.i(TAG, "synchronized #" + corrections + " actual="
                        + width + "x" + height
                        + " cachedHeight=" + cached
                        + " skip=" + skip
                        + " screenY=" + screen[1]);
                context.dispatchStatusEventAsync(
                        "windowSynchronized", Integer.toString(height));
            } catch (Throwable error) {
                disable(error);
            }
        }

        private void disable(Throwable error) {
            disabled = true;
            handler.removeCallbacks(settle);
            handler.removeCallbacks(bindRetry);
            Log.w(TAG, "compatibility guard unavailable: " + error.getClass().getSimpleName());
            detach();
        }

        private void detach() {
            if (surface != null) {
                // Removing a listener from a ViewTreeObserver that is no longer alive throws
                // IllegalStateException.
                if (surface.getViewTreeObserver().isAlive()) {
                    surface.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                surface.getHolder().removeCallback(this);
            }
            surface = null;
            access = null;
            // Clearing the samples makes the next bound surface's first layout count as new.
            lastGeometry = null;
            lastSignature = null;
            lastImeVisible = null;
        }

        void stop() {
            stopped = true;
            handler.removeCallbacks(settle);
            handler.removeCallbacks(bindRetry);
            detach();
            // Once stopped is set, start, bind, retryBind and schedule all return at once.
            if (application != null) application.unregisterActivityLifecycleCallbacks(this);
            application = null;
            activity = null;
        }

        @Override public void surfaceCreated(SurfaceHolder holder) { schedule(); }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            schedule();
        }
        /**
         * A destroyed surface cancels the pending repair; settle would reject it anyway because
         * the surface isn't valid.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            handler.removeCallbacks(settle);
        }

        @Override
        public void onActivityResumed(Activity value) {
            // Compares with the context's current activity rather than the stored one, so a new
            // activity instance can be bound here.
            if (value == context.getActivity()) {
                active = true;
                bind();
                // Set after bind, so every resume asks for a repair check even when the surface
                // hasn't changed.
                originChanged = true;
                schedule();
            }
        }

        @Override
        public void onActivityPaused(Activity value) {
            if (value == activity) {
                active = false;
                handler.removeCallbacks(settle);
            }
        }

        @Override
        public void onActivityDestroyed(Activity value) {
            // Only detaches; the lifecycle callbacks stay registered, so a later resume can bind
            // again.
            if (value == activity) detach();
        }

        @Override public void onActivityCreated(Activity value, Bundle state) {}
        @Override public void onActivityStarted(Activity value) {}
        @Override public void onActivityStopped(Activity value) {}
        @Override public void onActivitySaveInstanceState(Activity value, Bundle state) {}
    }

    /**
     * Resolves the needed fields and methods of the runtime's surface class once per bind; the
     * constructor throws if any is missing or either field isn't an int.
     */
    private static final class AirAccess {
        final Field height;
        final Field skip;
        final Method keyboardDown;
        final Method originalRect;
        final Method changed;

        AirAccess(Class<?> root) throws Exception {
            height = root.getDeclaredField("mHt");
            skip = root.getDeclaredField("mSkipHeightFromTop");
            if (height.getType() != Integer.TYPE || skip.getType() != Integer.TYPE) {
                throw new NoSuchFieldException("AIR window cache signature");
            }
            height.setAccessible(true);
            skip.setAccessible(true);
            // getMethod finds public methods, inherited ones included, while getDeclaredField sees
            // only fields declared on that exact class.
            keyboardDown = root.getMethod("forceSoftKeyboardDown");
            originalRect = root.getMethod("nativeShowOriginalRect");
            changed = root.getMethod("surfaceChanged", SurfaceHolder.class,
                    Integer.TYPE, Integer.TYPE, Integer.TYPE);
        }

        void synchronize(SurfaceView view) throws Exception {
            // Zeroes the mHt field, then calls the three methods in order, passing the view's
            // current size and RGBA_8888 to surfaceChanged; on any failure the earlier value is
            // put back before rethrowing.
            final int cached = height.getInt(view);
            try {
                height.setInt(view, 0);
                keyboardDown.invoke(view);
                originalRect.invoke(view);
                changed.invoke(view, view.getHolder(), PixelFormat.RGBA_8888,
                        view.getWidth(), view.getHeight());
            } catch (Throwable error) {
                height.setInt(view, cached);
                throw error;
            }
        }
    }
}
