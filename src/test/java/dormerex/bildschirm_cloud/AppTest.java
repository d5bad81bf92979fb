/*
 * Robolectric tests of the launch path, MainActivity's layout for layout 4 and
 * StartActivity.setOrientation, each preparing data.dat through Host before any view is created.
 */
package dormerex.bildschirm_cloud;

import static dormerex.bildschirm_cloud.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dormerex.bildschirm_cloud.activities.MainActivity;
import dormerex.bildschirm_cloud.activities.StartActivity;
import dormerex.bildschirm_cloud.media.Frame;

/** The start, the frame layouts and the screen orientation. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void storedCodeOpensMain() throws Exception {
        // A stored code lets the launcher move on; this test starts no signage server.
        Host.data(new JSONObject().put("code", "7").put("layout", 1));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher's check runs in delayed looper posts, so the looper must be driven until
        // finish() has been called.
        Host.runUntil(start::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void layoutFourBuildsARowOverTwoFrames() throws Exception {
        // Clears MainActivity's static state so frames from earlier tests in this JVM are not
        // reused.
        Host.freshProcess();
        Host.data(new JSONObject().put("code", "7").put("layout", 4));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Layout 4 is expected as a vertical root: a single Frame on top, then a horizontal row of
        // two Frames.
        LinearLayout root = main.findViewById(R.id.content);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertTrue(root.getChildAt(0) instanceof Frame);
        LinearLayout row = (LinearLayout) root.getChildAt(1);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals(2, row.getChildCount());
        for (int i = 0; i < 2; i++) {
            Frame frame = (Frame) row.getChildAt(i);
            assertNotNull(frame.getImage());
            assertNotNull(frame.getVideo());
            assertNotNull(frame.getWeb());
        }
    }

    @Test
    public void orientationTurnsAndSwapsTheSize() throws Exception {
        FrameLayout parent = new FrameLayout(app());
        View view = new View(app());
        // -1 is MATCH_PARENT, the size setOrientation starts from.
        parent.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // layout() alone gives the parent 400 by 300, which setOrientation reads through getWidth
        // and getHeight.
        parent.layout(0, 0, 400, 300);
        // An empty object has no "orientation", so 0 degrees and MATCH_PARENT are expected.
        Host.data(new JSONObject());
        StartActivity.setOrientation(view);
        assertEquals(0f, view.getRotation(), 0f);
        assertEquals(-1, view.getLayoutParams().width);

        // The string "90" is parsed as a number; width becomes the parent's height 300 and height
        // the parent's width 400.
        Host.data(new JSONObject().put("orientation", "90"));
        StartActivity.setOrientation(view);
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(300, view.getLayoutParams().width);
        assertEquals(400, view.getLayoutParams().height);
    }
}
