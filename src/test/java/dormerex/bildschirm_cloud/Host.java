/*
 * Shared helpers for the Robolectric tests: the application context, a reset of MainActivity's
 * static fields, writing data.dat and files under the app's files directory, advancing the main
 * looper's clock and starting the signage server process. server() keeps its URLs and folder in
 * system properties, so every later call in the same JVM returns the first server's folder instead
 * of starting another.
 */
package dormerex.bildschirm_cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import dormerex.bildschirm_cloud.activities.MainActivity;
import dormerex.bildschirm_cloud.controllers.MemoryConn;

/** What the tests need of the host: a new process, files, the main looper's clock, the server. */
final class Host {

    static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** As after a cold start: MainActivity's static state starts empty. */
    static void freshProcess() throws Exception {
        // Only static fields are touched: maps and collections are emptied in place, so final
        // fields keep their objects, booleans become false, and fields of any other type keep
        // their values.
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (field.getType() == boolean.class) field.setBoolean(null, false);
        }
    }

    static void data(JSONObject data) {
        MemoryConn.saveData(app(), "data.dat", data);
    }

    static File file(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        // Parent folders are created so nested names such as "pkg/index.php" work; mkdirs
        // returning false for an existing folder is harmless.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static File file(String name, String content) throws Exception {
        // Names are resolved under the app's files directory, where the app keeps data.dat and its
        // media.
        return file(app().getFilesDir(), name, content);
    }

    static void idle(long millis) {
        // Advances the looper clock by millis and runs every task due in that span, including ones
        // posted while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's background threads work in real time. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds: up to 10 s of real time for background threads and 40 s of looper
        // time; when done never holds it returns quietly and the caller's assertions fail instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(200);
        }
    }

    /**
     * Starts stubs/SignageServer.java once for this JVM on a free loopback port, points
     * ServerConn at it and returns its folder.
     */
    static File server() throws Exception {
        // A second call in the same JVM reuses the running server.
        if (System.getProperty("signage.api") != null) return new File(System.getProperty("signage.folder"));
        File folder = Files.createTempDirectory("signage").toFile(), log = new File(folder, "server.log");
        String json = ClassLoader.getSystemResource("org/json/JSONObject.class").getPath();
        // The class URL has the form "file:...jar!/org/json/JSONObject.class"; the part before '!'
        // is the URI of the jar put on the server's classpath.
        String jar = new File(new java.net.URI(json.substring(0, json.indexOf('!')))).getPath();
        // The server source is run directly by the java launcher with port 0, and its output goes
        // to server.log, which is read below for the port.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", jar,
                "stubs/SignageServer.java", "0", folder.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String port = null;
        for (int i = 0; i < 300 && port == null; i++) {
            Thread.sleep(100);
            String text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
            if (text.contains("Signage server on ")) port = text.replaceAll("(?s).*127\\.0\\.0\\.1:(\\d+).*", "$1");
        }
        // Properties carry the API and media URLs and the folder to the app code and to later
        // calls of this method.
        System.setProperty("signage.api", "http://127.0.0.1:" + port + "/");
        System.setProperty("signage.media", "http://127.0.0.1:" + port + "/media/");
        System.setProperty("signage.folder", folder.getPath());
        return folder;
    }
}
