/*
 * Polls a registration object on the main looper every CHECK_DELAY ms and, once it reports
 * completion, opens MainActivity and finishes, so onCreate never blocks the main thread. The
 * static helpers need no instance and work from any Context or Activity: device name, package
 * version, restarting into this launcher, sending the device home and turning a view.
 * setOrientation reads data.dat on every call, so a view follows the latest stored orientation
 * whenever it is called again.
 */
package dormerex.bildschirm_cloud.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import dormerex.bildschirm_cloud.controllers.MemoryConn;
import dormerex.bildschirm_cloud.controllers.StartThread;

/**
 * Launcher: registers the device through StartThread, then opens MainActivity. Also holds the
 * app-wide helpers the other parts call.
 */
public class StartActivity extends AppCompatActivity {

    private static final String TAG = "Dormerex.Start";
    /**
     * Milliseconds between checks of createCompleted(); a smaller value only makes the switch to
     * MainActivity react sooner.
     */
    private static final int CHECK_DELAY = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ANDROID_ID is the identifier handed to registration; the annotation silences lint's
        // warning about reading hardware identifiers.
        @SuppressLint("HardwareIds")
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Completion is observed only through createCompleted(), polled by the Runnable below.
        final StartThread startThread = new StartThread(this, deviceID);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check runs after onCreate returns; the Runnable then re-posts itself with
        // postDelayed until registration reports completion.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!startThread.createCompleted()) {
                    handler.postDelayed(this, CHECK_DELAY);
                    return;
                }
                startActivity(new Intent(StartActivity.this, MainActivity.class));
                // Finishing removes the launcher from the task, so Back in MainActivity does not
                // return to it.
                finish();
            }
        });
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getVersion(Context context) {
        try {
            // Returns the installed versionName, or "-1" when the package manager cannot find this
            // package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "-1";
        }
    }

    /**
     * Starts the launcher in a new, cleared task, so registration runs again when data.dat is
     * gone.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK is required when context is not an Activity, and CLEAR_TASK finishes every
        // activity already in the task before the launcher starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void minimizeApp(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Shows the home screen instead of finishing, so the calling activity stays alive in the
        // background.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }

    public static void handleUncaughtException(Activity activity, Throwable e) {
        // The activity only serves as the Context for the restart; the throwable is logged with
        // its stack trace under TAG first.
        Log.e(TAG, "Uncaught exception, restarting", e);
        restartApp(activity);
    }

    /**
     * Turns the view by data.dat's "orientation" in degrees. For 90 and 270 the view takes its
     * parent's height as width and its width as height, and is moved back to the parent's centre.
     */
    public static void setOrientation(View v) {
        JSONObject data = MemoryConn.getData(v.getContext(), "data.dat");
        // A missing data.dat or key gives 0 degrees; optInt also parses numeric strings such as
        // "90".
        int degrees = data == null ? 0 : data.optInt("orientation", 0);
        View parent = (View) v.getParent();
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // MATCH_PARENT is kept for 0, 180 and any other angle, and for a view without a parent.
        int width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.MATCH_PARENT;
        float shift = 0;
        if ((degrees == 90 || degrees == 270) && parent != null) {
            width = parent.getHeight();
            height = parent.getWidth();
            // Example: parent 400 wide, 300 high at 90 degrees gives width 300, height 400, shift
            // (400 - 300) / 2 = 50; moving the rotated view by +50 in x and -50 in y puts its
            // centre (150, 200) on the parent's centre (200, 150).
            shift = (height - width) / 2f;
        }
        v.setRotation(degrees);
        v.setTranslationX(shift);
        v.setTranslationY(-shift);
        // Layout params are only set on a change, so repeated calls with the same size do not
        // request a new layout pass.
        if (params != null && (params.width != width || params.height != height)) {
            params.width = width;
            params.height = height;
            v.setLayoutParams(params);
        }
    }
}
