/*
 * Robolectric tests of MainActivity's playback, each cold-starting it through start() on a
 * data.dat built by screen() and item(), with media files written as small text files holding
 * their own names. Time moves only through Host.idle on the main looper, so the 3000 ms item
 * duration and 7000 ms request duration give exact switch points. Frames are taken from the
 * R.id.content container and checked through their hash, visibility, background and the
 * Robolectric shadows of their image, video and web views. Tests that set a create listener
 * collect every MediaPlayer the app makes in creation order.
 */
package dormerex.bildschirm_cloud;

import static dormerex.bildschirm_cloud.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import dormerex.bildschirm_cloud.activities.MainActivity;
import dormerex.bildschirm_cloud.activities.StartActivity;
import dormerex.bildschirm_cloud.controllers.MemoryConn;
import dormerex.bildschirm_cloud.controllers.WebController;
import dormerex.bildschirm_cloud.media.Frame;

/** MainActivity's jobs, driven by its tick and timers from data.dat and the app's files. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Kept so the next start() can pause, stop and destroy the previous activity.
     */
    private ActivityController<MainActivity> controller;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void playlistCyclesActiveItemsInTheirHours() throws Exception {
        files("a.jpg", "b.jpg", "x.jpg", "y.jpg");
        Calendar now = Calendar.getInstance();
        // Two hours ahead, wrapping at 24, so the window from later:00 to later:30 never contains
        // the current time.
        String later = String.format("%02d", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24);
        // Weekday keys are Calendar.DAY_OF_WEEK numbers (1 is Sunday).
        JSONObject outOfHours = item(0, "y.jpg", 1).put("projection", new JSONObject().put("weekdays", new JSONObject()
                .put(String.valueOf(now.get(Calendar.DAY_OF_WEEK)), new JSONArray().put(new JSONObject().put("start", later + ":00").put("end", later + ":30")))));
        // a date with an unreadable period is dropped, the item stays
        JSONObject badDate = new JSONObject().put("exceptions", new JSONObject()
                .put("2030-01-01", new JSONArray().put(new JSONObject().put("start", "ab:00").put("end", "10:00"))));
        // Expected order: a.jpg; x.jpg inactive and y.jpg out of hours are skipped; b.jpg; m.jpg
        // has no file; then back to a.jpg.
        start(screen(1, item(0, "a.jpg", 1).put("background_media", "0000ff").put("projection", badDate), item(0, "x.jpg", 1).put("active", "0"), outOfHours,
                item(0, "b.jpg", 1), item(0, "m.jpg", 1)));

        assertEquals("ha.jpg", frame(0).hash);
        assertEquals(View.VISIBLE, frame(0).getImage().getVisibility());
        // background_media "0000ff" is drawn as the frame's background, Color.BLUE.
        assertEquals(Color.BLUE, ((ColorDrawable) frame(0).getBackground()).getColor());
        // 3100 ms passes a.jpg's 3000 ms duration.
        Host.idle(3100);
        assertEquals("hb.jpg", frame(0).hash);
        // m.jpg is missing: the logo on background_app, and the next refresh moves on
        Host.idle(3100);
        assertNull(frame(0).hash);
        assertEquals(View.VISIBLE, frame(0).getImage().getVisibility());
        // With no file, the frame shows the logo on background_app "00ff00", which is Color.GREEN.
        assertEquals(Color.GREEN, ((ColorDrawable) frame(0).getBackground()).getColor());
        // Within the next 4000 ms the cycle wraps to a.jpg, skipping x.jpg and y.jpg again.
        Host.idle(4000);
        assertEquals("ha.jpg", frame(0).hash);
    }

    @Test
    public void webAndPackageItemsLoadInTheWebView() throws Exception {
        files("p.zip");
        Host.file("pkg/index.php", "<p>page</p>");
        // Type 4 loads media_name as a URL; type 6 is a package whose index.php lies in the
        // media_name folder, written here by hand.
        start(screen(2, item(0, "", 4).put("media_name", "https://example.org/"), item(1, "p.zip", 6).put("media_name", "pkg")));

        assertEquals("https://example.org/", shadowOf(frame(0).getWeb()).getLastLoadedUrl());
        WebView page = frame(1).getWeb();
        assertEquals(View.VISIBLE, page.getVisibility());
        // The package page is loaded as data, so the assertion reads the last loaded data instead
        // of a URL.
        assertEquals("<p>page</p>", shadowOf(page).getLastLoadData().data);
        // A hand-made request for WEB_LOCAL plus a path checks that the web client serves that
        // file from the files directory.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(WebController.WEB_LOCAL + "pkg/index.php"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        byte[] served = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request).getData().readAllBytes();
        assertEquals("<p>page</p>", new String(served));
        // The page exposes a controller under "webController" whose path is the files directory
        // with a trailing separator.
        WebController controller = (WebController) shadowOf(page).getJavascriptInterface("webController");
        assertEquals(app().getFilesDir().getAbsolutePath() + File.separator, controller.getPath());
    }

    @Test
    public void videoAdvancesOnCompletionAndIsDroppedOnError() throws Exception {
        files("v.mp4", "a.jpg");
        start(screen(1, item(0, "v.mp4", 2), item(0, "a.jpg", 1)));
        ShadowVideoView video = shadowOf(frame(0).getVideo());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(video.getVideoPath().endsWith("v.mp4"));
        // Type 2 starts the video view on the file's path and shows the video layer.
        assertEquals(View.VISIBLE, frame(0).getLayVideo().getVisibility());

        // Completion switches to the next item at once, without waiting for the 3000 ms duration.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("ha.jpg", frame(0).hash);
        Host.idle(3100);
        // After a.jpg's 3000 ms the video comes back.
        assertEquals("hv.mp4", frame(0).hash);
        // An error drops the video from the playlist: a.jpg is shown and is still shown a full
        // period later.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("ha.jpg", frame(0).hash);
        Host.idle(3100);
        assertEquals("ha.jpg", frame(0).hash);
    }

    @Test
    public void musicLoopsAndMutesTheVideos() throws Exception {
        files("v.mp4", "s.mp3");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // sound_position 1 names the frame whose video keeps its sound when no music is set.
        JSONObject data = screen(2, item(0, "v.mp4", 2), item(1, "v.mp4", 2)).put("sound_position", 1);
        // Copied through toString so adding "sound" leaves data unchanged for the second start.
        start(new JSONObject(data.toString()).put("sound", new JSONObject().put("media_file", "s.mp3").put("media_file_hash", "hs")));
        // The first MediaPlayer created is the music player, playing and looping.
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // With music, the video in frame 1 is prepared at volume 0 as well.
        assertEquals(0f, preparedVolume(1), 0f);

        start(data);
        assertEquals(0f, preparedVolume(0), 0f);
        // Without music only the frame at sound_position plays sound.
        assertEquals(1f, preparedVolume(1), 0f);
    }

    @Test
    public void requestsShowTheirItemOnce() throws Exception {
        files("a.jpg", "b.jpg", "c.jpg", "d.jpg");
        Calendar now = Calendar.getInstance();
        // The dated request is due 30 s after the wall-clock time at test start, in "yyyy-MM-dd
        // HH:mm:ss" form.
        String dated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now.getTimeInMillis() + 30000));
        // The weekday request starts at the current minute.
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        JSONObject requests = new JSONObject()
                .put("dates", new JSONObject().put(dated, request(0, "c.jpg")))
                .put("weekdays", new JSONObject().put(String.valueOf(now.get(Calendar.DAY_OF_WEEK)), new JSONArray().put(request(1, "d.jpg").put("start", time))));
        // c.jpg and d.jpg are inactive, so they can only appear through the requests.
        start(screen(2, item(0, "a.jpg", 1), item(0, "c.jpg", 1).put("active", "0"), item(1, "b.jpg", 1), item(1, "d.jpg", 1).put("active", "0"))
                .put("requests", requests));

        // Within 10 s of looper time both requests have taken over their frames.
        Host.idle(10000);
        assertEquals("hc.jpg", frame(0).hash);
        assertEquals("hd.jpg", frame(1).hash);
        // Services started so far are dropped so the count below covers only the following 39 s.
        shadowOf(app()).clearStartedServices();
        Host.idle(6000);
        // At 16 s c.jpg is still shown: a request keeps its item for the request's 7000 ms, not
        // the item's 3000 ms.
        assertEquals("hc.jpg", frame(0).hash);
        Host.idle(33000);
        // By 49 s both frames are back on their playlists and neither request shows its item
        // again.
        assertEquals("ha.jpg", frame(0).hash);
        assertEquals("hb.jpg", frame(1).hash);
        // the tick goes on once, so the service starts every 20 s (at 20 s and 40 s)
        int services = 0;
        while (shadowOf(app()).getNextStartedService() != null) services++;
        assertEquals(2, services);
        JSONArray realised = MemoryConn.getDataArray(app(), "requested_realised.dat");
        // Only the dated request's c.jpg is recorded as realised.
        assertEquals(1, realised.length());
        assertEquals("c.jpg", realised.getJSONObject(0).getString("media_file"));
    }

    @Test
    public void usbDriveImportsItsEntryForThisScreen() throws Exception {
        // made is the folder to delete afterwards: the drive folder when /storage already exists,
        // otherwise /storage itself, which the test creates.
        File storage = new File("/storage"), drive = new File(storage, "usbtest"), made = storage.exists() ? drive : storage;
        try {
            Host.file(drive, "media/u.jpg", "u");
            Host.file(drive, "media/bad.jpg", "bad");
            // u.jpg carries the hash of its content; bad.jpg keeps item()'s "hbad.jpg", which does
            // not match, so it must not be imported.
            JSONObject entry = screen(1, item(0, "u.jpg", 1).put("media_file_hash", MemoryConn.calculateHash(new File(drive, "media/u.jpg"))),
                    item(0, "bad.jpg", 1)).put("date", "2030-01-01 10:00:00").put("wifi_ssid", "signage").put("wifi_password", "secret");
            // An entry for code "8" is ignored although it is newer and sets "setting".
            JSONObject other = screen(2).put("code", "8").put("setting", "1").put("date", "2031-01-01 10:00:00");
            Host.file(drive, "bildschirm_data.json", new JSONArray().put(other).put(entry).toString());
            start(screen(1));
            Host.idle(10000);
            // The entry's date becomes both data.dat's date and last_download.dat.
            assertEquals("2030-01-01 10:00:00", MemoryConn.getData(app(), "data.dat", "date"));
            assertEquals("2030-01-01 10:00:00", MemoryConn.readSavedData(app(), "last_download.dat"));
            assertTrue(new File(app().getFilesDir(), "u.jpg").exists());
            assertFalse(new File(app().getFilesDir(), "bad.jpg").exists());
            assertEquals("UPDATE", ShadowToast.getTextOfLatestToast());
            // The imported entry has no "setting", so no settings screen is opened.
            assertNull(shadowOf(app()).getNextStartedActivity());
            boolean added = false;
            for (WifiConfiguration network : ((WifiManager) app().getSystemService(WifiManager.class)).getConfiguredNetworks())
                added |= "\"signage\"".equals(network.SSID);
            assertTrue(added);

            // an entry not newer than last_download.dat changes nothing
            Host.file(drive, "bildschirm_data.json", new JSONArray().put(entry.put("layout", 2)).toString());
            Host.idle(20000);
            assertEquals("1", MemoryConn.getData(app(), "data.dat", "layout"));
            Host.file(drive, "bildschirm_data.json", new JSONArray().put(entry.put("setting", "1")).toString());
            Host.idle(20000);
            // "setting" "1" opens the system settings even from an entry that is not newer.
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        } finally {
            // Removes whatever folder this test created under /storage.
            MemoryConn.deleteFile(made);
        }
    }

    @Test
    public void refreshDeletesOnlyUnusedFiles() throws Exception {
        // logo.dat and last_download.dat are kept although no media names them; stray.txt is named
        // by nothing.
        files("a.jpg", "p.zip", "s.mp3", "logo.dat", "last_download.dat", "stray.txt");
        Host.file("pkg/index.php", "<p>page</p>");
        start(screen(1, item(0, "a.jpg", 1), item(0, "p.zip", 6).put("media_name", "pkg"))
                .put("sound", new JSONObject().put("media_file", "s.mp3")));
        Host.idle(10000);
        assertFalse(new File(app().getFilesDir(), "stray.txt").exists());
        // Package folders, the sound file and data.dat count as in use.
        for (String kept : new String[]{"a.jpg", "p.zip", "pkg/index.php", "s.mp3", "logo.dat", "last_download.dat", "data.dat"})
            assertTrue(kept, new File(app().getFilesDir(), kept).exists());
    }

    @Test
    public void pauseResumeBackAndCrash() throws Exception {
        files("v.mp4", "s.mp3");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start(screen(1, item(0, "v.mp4", 2)).put("sound", new JSONObject().put("media_file", "s.mp3")));
        // A player made by the test is handed to the video's prepared listener, so the frame
        // controls it and the test can read its state.
        MediaPlayer video = new MediaPlayer();
        video.setDataSource(new File(app().getFilesDir(), "v.mp4").getPath());
        video.prepare();
        video.start();
        shadowOf(frame(0).getVideo()).getOnPreparedListener().onPrepared(video);
        Host.idle(100);

        controller.pause();
        // Pausing the activity pauses both the video and the music player.
        assertFalse(video.isPlaying());
        assertFalse(players.get(0).isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());

        // Back: home, and the tick stops
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // After 20 s any service started before Back is dropped; the next 60 s must start none.
        Host.idle(20000);
        shadowOf(app()).clearStartedServices();
        Host.idle(60000);
        assertNull(shadowOf(app()).getNextStartedService());

        // an uncaught exception restarts the app
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test"));
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A cold start of MainActivity on this data.dat, through its first layout pass and tick. */
    private void start(JSONObject data) throws Exception {
        // The previous activity is torn down so its timers stop before the next cold start.
        if (controller != null) controller.pause().stop().destroy();
        Host.freshProcess();
        Host.data(data);
        // the host's media: every file plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks already due, such as the first tick.
        Host.idle(0);
    }

    private Frame frame(int i) {
        return (Frame) ((ViewGroup) controller.get().findViewById(R.id.content)).getChildAt(i);
    }

    /**
     * A fresh player passed to the prepared listener reveals the volume the frame sets; the shadow
     * records the left volume.
     */
    private float preparedVolume(int frame) {
        MediaPlayer player = new MediaPlayer();
        shadowOf(frame(frame).getVideo()).getOnPreparedListener().onPrepared(player);
        return shadowOf(player).getLeftVolume();
    }

    private static void files(String... names) throws Exception {
        for (String name : names) Host.file(name, name);
    }

    private static JSONObject item(int position, String file, int type) throws JSONException {
        // Defaults: hash "h" plus the file name, 3000 ms and active "1"; type 1 is an image, 2 a
        // video, 4 a web page, 6 a package.
        return new JSONObject().put("position", position).put("media_file", file).put("media_file_hash", "h" + file)
                .put("media_type", type).put("duration", 3000).put("active", "1");
    }

    private static JSONObject request(int position, String file) throws JSONException {
        // Requests have no hash and last 7000 ms.
        return new JSONObject().put("position", position).put("media_file", file).put("duration", 7000);
    }

    private static JSONObject screen(int layout, JSONObject... items) throws JSONException {
        // Code "7" and a green app background for every screen.
        return new JSONObject().put("code", "7").put("layout", layout).put("background_app", "00ff00")
                .put("medias", new JSONArray(Arrays.asList(items)));
    }
}
