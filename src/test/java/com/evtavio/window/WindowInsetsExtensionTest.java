/*
 * Drives the window extension against an AIR surface view whose holder reported a stale height of
 * 200, letting the main looper run 300 ms at a time so posted work settles. The tests check that
 * start repairs the cached height once and reports it as "windowSynchronized: <height>", and that
 * later resizes are repaired again until dispose. They check that repairs wait while the activity
 * is paused, even when the activity was attached after start. A table test pins down the repair
 * decision itself.
 */
package com.evtavio.window;

import static host.AirHostExample.call;
import static host.AirHostExample.createContext;
import static host.AirHostExample.events;
import static host.AirHostExample.showSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.air.AIRWindowSurfaceView;
import com.adobe.fre.FREContext;

import host.LiveSurfaceShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurfaceShadow.class)
public class WindowInsetsExtensionTest {
    private ActivityController<Activity> activity;
    private AIRWindowSurfaceView view;
    private FREContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class);
        // showSurface lays the view out at its real height (414 here, as the later expected events
        // show) but leaves the surface's cached height at 200, the stale state to be repaired.
        view = showSurface(activity, 200);
        context = createContext(new WindowInsetsExtension().createContext(""), activity.get());
    }

    private void settle() {
        // Robolectric's main looper is paused, so idleFor runs everything posted up to 300 ms
        // ahead, whereas a plain idle() would leave delayed tasks unrun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void resize(int height) {
        // New layout params change the view's height, and settle then runs the layout and whatever
        // the extension posts in response.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        settle();
    }

    @Test
    public void startSynchronizesTheStaleHeightOnce() throws Exception {
        assertTrue(call(context, "start").getAsBool());
        // A second start must not add a second repair: even after two settles the list holds one
        // event.
        assertTrue(call(context, "start").getAsBool());
        settle();
        settle();
        // mHt is the surface view's private cached height, read by reflection to confirm that it
        // now matches the laid-out height.
        Field cached = AIRWindowSurfaceView.class.getDeclaredField("mHt");
        cached.setAccessible(true);
        assertEquals(view.getHeight(), cached.getInt(view));
        assertEquals(List.of("windowSynchronized: " + view.getHeight()), events(context));
    }

    @Test
    public void resizeRepairsAgainUntilDispose() {
        call(context, "start");
        settle();
        resize(300);
        context.dispose();
        // After dispose, the resize to 250 yields no event.
        resize(250);
        assertEquals(List.of("windowSynchronized: 414", "windowSynchronized: 300"), events(context));
    }

    @Test
    public void pauseHoldsRepairsUntilResume() {
        call(context, "start");
        settle();
        activity.pause();
        resize(300);
        assertEquals(List.of("windowSynchronized: 414"), events(context));
        activity.resume();
        settle();
        assertEquals(List.of("windowSynchronized: 414", "windowSynchronized: 300"), events(context));
    }

    @Test
    public void startBeforeTheActivityStillHoldsRepairsWhilePaused() {
        FREContext late = new WindowInsetsExtension().createContext("");
        call(late, "start");
        settle();
        // The activity is attached only after start, yet pause must still hold back the 300
        // repair.
        late.setActivity(activity.get());
        settle();
        settle();
        activity.pause();
        resize(300);
        assertEquals(List.of("windowSynchronized: 414"), events(late));
    }

    @Test
    public void repairsOnlyAStaleSurfaceWithTheKeyboardKnownHidden() {
        // In this baseline row the eighth argument, 200, differs from the fifth and seventh, 414,
        // so a repair is due. With matching heights, a ninth argument of 56 or a tenth of true
        // also repairs, as the next two rows show, while 0 and false give none.
        assertTrue(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 414, 200, 0, false));
        assertTrue(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 414, 414, 56, false));
        assertTrue(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 414, 414, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 414, 414, 0, false));
        // Each row from here spoils one condition of the baseline: the first or third argument
        // false, the second true or null, the seventh differing from the fifth, or the eighth
        // zero.
        assertFalse(WindowRepairPolicy.shouldRepair(false, false, true, 320, 414, 320, 414, 200, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, true, true, 320, 414, 320, 414, 200, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, null, true, 320, 414, 320, 414, 200, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, false, false, 320, 414, 320, 414, 200, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 200, 200, 0, true));
        assertFalse(WindowRepairPolicy.shouldRepair(true, false, true, 320, 414, 320, 414, 0, 0, true));
    }
}
