/*
 * Bridge object for a WebView page: getPath, marked @JavascriptInterface, lets page script ask for
 * the app's private files directory, ending in a separator.
 */
package dormerex.bildschirm_cloud.controllers;

import android.webkit.JavascriptInterface;

import java.io.File;

import dormerex.bildschirm_cloud.activities.MainActivity;

/**
 * @noinspection unused
 */
public class WebController {

    public static final String WEB_LOCAL = "https://appassets.androidplatform.net/assets/";

    public WebController(MainActivity mainActivity) {
        context = mainActivity;
    }

    @JavascriptInterface
    public String getPath(){
        return context.getFilesDir().getAbsolutePath()+ File.separator;
    }

    public final MainActivity context;
}
