/*
 * Tests registration and the status and sync service against the server process from
 * Host.server(), through the server's folder: screen.json sets the screen the server returns,
 * media/ holds the files it serves, and devices.json and status/<code>.json are read to see what
 * the app sent. Most tests register first so data.dat holds a code the server knows, then run
 * mService once through service() and check the files directory and data.dat.
 */
package dormerex.bildschirm_cloud;

import static dormerex.bildschirm_cloud.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dormerex.bildschirm_cloud.activities.MainActivity;
import dormerex.bildschirm_cloud.activities.StartActivity;
import dormerex.bildschirm_cloud.controllers.MemoryConn;
import dormerex.bildschirm_cloud.controllers.StartThread;
import dormerex.bildschirm_cloud.controllers.mService;

/** Registration and status/sync against the signage server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private File folder, media;

    @Before
    public void setUp() throws Exception {
        // The server is shared by all tests in the JVM; each test writes its own screen.json
        // before running the service.
        folder = Host.server();
        media = new File(folder, "media");
    }

    @Test
    public void registrationStoresCodeAndOpensMain() throws Exception {
        // No data.dat, so the launcher has to register before it can open MainActivity.
        Host.data(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.runUntil(start::isFinishing);
        String code = MemoryConn.getData(app(), "data.dat", "code");
        // The server lists each code it gave in devices.json as a quoted string.
        assertTrue(MemoryConn.readSavedData(folder + "/devices.json").contains("\"" + code + "\""));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncDownloadsMediasPackageAndLogo() throws Exception {
        register("sync");
        Host.file(media, "a.jpg", "image a");
        Host.file(media, "b.mp4", "video b");
        Host.file(media, "c.jpg", "image c");
        Host.file(media, "other.jpg", "not c");
        Host.file(media, "s.mp3", "sound");
        // client_logo "l.png" is served from media/logo and saved as logo.dat.
        Host.file(media, "logo/l.png", "logo");
        // A package with a nested entry, which must be unpacked into pkg/ with its subfolder kept.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(media, "p.zip")))) {
            zip.putNextEntry(new ZipEntry("index.php"));
            zip.write("<p>page</p>".getBytes());
            zip.putNextEntry(new ZipEntry("css/s.css"));
            zip.write("p {}".getBytes());
        }
        // c.jpg is served from media_url other.jpg, whose content differs; the web item has no
        // file at all.
        screen(new JSONObject().put("layout", 1).put("client_logo", "l.png")
                .put("sound", new JSONObject().put("media_file", "s.mp3"))
                .put("medias", new JSONArray().put(media("a.jpg", 1)).put(media("b.mp4", 2))
                        .put(media("c.jpg", 1).put("media_url", "other.jpg")).put(media("p.zip", 6).put("media_name", "pkg"))
                        .put(new JSONObject().put("media_type", 4).put("media_name", "https://example.org/"))));
        // A realised request, expected in the status report and then deleted locally.
        Host.file("requested_realised.dat", "[{\"media_file\":\"a.jpg\",\"type\":\"date\"}]");
        // left by an interrupted download
        Host.file("a.jpg.temp", "stale");

        service();

        File files = app().getFilesDir();
        assertEquals("image a", MemoryConn.readSavedData(new File(files, "a.jpg").getPath()));
        assertEquals("video b", MemoryConn.readSavedData(new File(files, "b.mp4").getPath()));
        assertEquals("sound", MemoryConn.readSavedData(new File(files, "s.mp3").getPath()));
        assertEquals("logo", MemoryConn.readSavedData(new File(files, "logo.dat").getPath()));
        assertEquals("<p>page</p>", MemoryConn.readSavedData(new File(files, "pkg/index.php").getPath()));
        assertEquals("p {}", MemoryConn.readSavedData(new File(files, "pkg/css/s.css").getPath()));
        // Of five medias four are saved; c.jpg is left out.
        JSONArray saved = MemoryConn.getData(app(), "data.dat").getJSONArray("medias");
        assertEquals(4, saved.length());
        assertNull(MemoryConn.getWithValue(saved, "media_file", "c.jpg"));
        assertFalse(new File(files, "requested_realised.dat").exists());
        // The status report is stored per device code in the server's status folder.
        String status = MemoryConn.readSavedData(folder + "/status/" + MemoryConn.getData(app(), "data.dat", "code") + ".json");
        assertTrue(status.contains("\"realised_requests\"") && status.contains("a.jpg"));
    }

    @Test
    public void serverRepliesRules() throws Exception {
        // sync "0": nothing is saved, the realised requests stay to be sent again
        String code = register("rules");
        // "sync" "0": data.dat keeps no layout and requested_realised.dat stays to be sent again.
        screen(new JSONObject().put("sync", "0").put("layout", 2));
        Host.file("requested_realised.dat", "[{\"media_file\":\"a.jpg\"}]");
        service();
        assertEquals(-1, MemoryConn.getData(app(), "data.dat").optInt("layout", -1));
        assertTrue(new File(app().getFilesDir(), "requested_realised.dat").exists());

        // a screen without client_logo deletes the logo
        screen(new JSONObject().put("layout", 2));
        Host.file("logo.dat", "old logo");
        service();
        assertEquals("2", MemoryConn.getData(app(), "data.dat", "layout"));
        assertFalse(new File(app().getFilesDir(), "logo.dat").exists());

        // ERROR 101, a code the server never gave: data.dat is cleared and the app restarts
        Host.data(new JSONObject().put("code", "never-" + code));
        service();
        assertNull(MemoryConn.getData(app(), "data.dat"));
        assertEquals(StartActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The given string is passed as the device identifier; the join waits up to 20 s and the code
     * is read back from data.dat.
     */
    private static String register(String imei) throws Exception {
        Host.data(null);
        StartThread thread = new StartThread(app(), imei);
        thread.join(20000);
        return MemoryConn.getData(app(), "data.dat", "code");
    }

    private void screen(JSONObject screen) throws Exception {
        Host.file(folder, "screen.json", screen.toString());
    }

    private static JSONObject media(String file, int type) throws Exception {
        return new JSONObject().put("media_file", file).put("media_type", type).put("active", "1");
    }

    /** One service run; its worker thread ends with it. */
    private static void service() throws Exception {
        // handleIntent runs the service's work on the test thread; the loop then waits up to 5 s
        // for each IntentService worker thread and fails if one is still alive, so downloads have
        // ended before assertions.
        Robolectric.buildIntentService(mService.class).create().handleIntent().destroy();
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!worker.getName().startsWith("IntentService[")) continue;
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }
}
