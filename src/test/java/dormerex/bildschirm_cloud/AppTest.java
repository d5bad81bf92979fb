package dormerex.bildschirm_cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dormerex.bildschirm_cloud.activities.MainActivity;
import dormerex.bildschirm_cloud.activities.StartActivity;
import dormerex.bildschirm_cloud.controllers.MemoryConn;
import dormerex.bildschirm_cloud.media.Frame;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void layoutFourBuildsThreeFrames() throws Exception {
        MemoryConn.saveData(RuntimeEnvironment.getApplication(), "data.dat", new JSONObject().put("code", "7").put("layout", 4));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout root = main.findViewById(R.id.content);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertTrue(root.getChildAt(0) instanceof Frame);
        LinearLayout row = (LinearLayout) root.getChildAt(1);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        for (int i = 0; i < 2; i++) {
            Frame f = (Frame) row.getChildAt(i);
            assertNotNull(f.getImage());
            assertNotNull(f.getVideo());
            assertNotNull(f.getWeb());
        }
    }

    @Test
    public void storedCodeOpensMain() throws Exception {
        MemoryConn.saveData(RuntimeEnvironment.getApplication(), "data.dat", new JSONObject().put("code", "7").put("layout", 1));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int i = 0; i < 50 && !start.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void orientationTurnsAndSwapsSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(app);
        View v = new View(app);
        parent.addView(v, new FrameLayout.LayoutParams(-1, -1));
        parent.layout(0, 0, 400, 300);
        StartActivity.setOrientation(v);
        assertEquals(0f, v.getRotation(), 0f);
        assertEquals(-1, v.getLayoutParams().width);

        MemoryConn.saveData(app, "data.dat", new JSONObject().put("orientation", "90"));
        StartActivity.setOrientation(v);
        assertEquals(90f, v.getRotation(), 0f);
        assertEquals(300, v.getLayoutParams().width);
        assertEquals(400, v.getLayoutParams().height);
    }
}
