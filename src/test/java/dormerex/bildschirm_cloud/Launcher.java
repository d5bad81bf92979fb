package dormerex.bildschirm_cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Starts the app from its launcher activity with Robolectric as the Android host, and does the
 * host's part: it runs the main looper on the app's clock, starts what the app starts, plays media,
 * prints the log and saves the screen as a PNG. Not run by the plain test command:
 *
 *   mvn test -Dtest=Launcher -Dsignage.api=http://127.0.0.1:8080/ -Dsignage.media=http://127.0.0.1:8080/media/
 *
 * Settings: launch.seconds (of the app's clock, 60), launch.png (target/screen.png), and
 * launch.media.seconds, how long each media file plays (30).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Launcher {

    private static final int STEP = 500;
    private final Application app = Host.app();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Map<VideoView, MediaPlayer> playing = new HashMap<>();

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        int media = Integer.getInteger("launch.media.seconds", 30) * 1000;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(media, 0));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        for (long time = 0; time < Integer.getInteger("launch.seconds", 60) * 1000L; time += STEP) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) start(intent);
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            }
            services.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            activities.removeIf(activity -> activity.get().isFinishing() && activity.pause().stop().destroy() != null);
            if (!activities.isEmpty()) play(activities.get(activities.size() - 1).get().getWindow().getDecorView());
            Thread.sleep(STEP / 5);
            Host.idle(STEP);
        }

        File png = new File(System.getProperty("launch.png", "target/screen.png")).getAbsoluteFile();
        View screen = activities.get(activities.size() - 1).get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    /** Starts an activity of the app, as Android does; logs an intent that no activity of it takes. */
    private void start(Intent intent) throws Exception {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("Host: no activity for " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            activities.removeIf(activity -> activity.pause().stop().destroy() != null);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Plays each video the app shows, on a MediaPlayer that completes after the media's duration. */
    private void play(View view) throws Exception {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) play(((ViewGroup) view).getChildAt(i));
        if (!(view instanceof VideoView)) return;
        VideoView video = (VideoView) view;
        ShadowVideoView shadow = shadowOf(video);
        boolean shown = video.isShown() && shadow.getCurrentVideoState() == ShadowVideoView.START;
        if (!shown && playing.containsKey(video)) playing.remove(video).release();
        if (!shown || playing.containsKey(video)) return;

        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadow.getVideoPath());
        player.prepare();
        player.setOnCompletionListener(done -> {
            if (playing.remove(video, done)) shadow.getOnCompletionListener().onCompletion(done);
        });
        playing.put(video, player);
        shadow.getOnPreparedListener().onPrepared(player);
        player.start();
    }
}
