/*
 * One test builds a real activity and places a TouchableWrapper in it around a plain child view.
 * Both the child's touch handler and the wrapper's listener append to one list. DOWN, MOVE and UP
 * events at the middle of the views are then dispatched to the wrapper, and the test compares the
 * order in which both sides saw them.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garronia.manager.mapstate.TouchableWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J21: the wrapper tells its listener of a press and a release before its child gets them. */
@RunWith(RobolectricTestRunner.class)
public class TouchableWrapperTest {

    @Test
    public void pressAndReleaseReachTheListenerBeforeTheChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> seen = new ArrayList<>();
        TouchableWrapper wrapper = new TouchableWrapper(activity);
        View child = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                seen.add("child " + MotionEvent.actionToString(event.getAction()));
                // Returning true claims the gesture at ACTION_DOWN, so the ViewGroup keeps routing
                // the following MOVE and UP to this child.
                return true;
            }
        };
        wrapper.addView(child);
        wrapper.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                seen.add("press");
            }

            @Override
            public void onRelease() {
                seen.add("release");
            }
        });
        activity.setContentView(wrapper);
        // Both views get 100 by 100 bounds so that the point 50,50 falls inside the child; a child
        // with zero size would fail the parent's hit test and would receive no events.
        wrapper.layout(0, 0, 100, 100);
        child.layout(0, 0, 100, 100);

        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, 50, 0));
        }

        // A move produces no listener entry, so the list holds exactly five entries.
        assertEquals(Arrays.asList("press", "child ACTION_DOWN", "child ACTION_MOVE", "release", "child ACTION_UP"), seen);
    }
}
