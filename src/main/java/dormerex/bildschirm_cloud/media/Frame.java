/*
 * Holds the four views a screen slot shows its content in (an image, a video with its container
 * layout, and a web page), which are handed in once through setView; setView also sets up the
 * WebView. The WebView runs JavaScript and gives page scripts the WebController. Through a
 * WebViewAssetLoader it serves files from the app's internal files directory under the /assets/
 * path, while file and content access stay off. Page loads, console output and errors are only
 * logged, except that a failed load of the current page hides the WebView. The getters return
 * whatever setView stored, so they give null until it has run.
 */
package dormerex.bildschirm_cloud.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.webkit.WebViewAssetLoader;

import com.warnyul.android.widget.FastVideoView;

import java.util.Objects;

import dormerex.bildschirm_cloud.controllers.WebController;

public class Frame extends FrameLayout {

    /**
     * Starts as null and is never assigned in this class; its value comes from outside code that
     * writes this public field.
     */
    public String hash = null;
    private ImageView image;
    private FastVideoView video;
    private FrameLayout layVideo;
    private WebView web;

    public Frame(Context context) {
        super(context);
    }

    public Frame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Frame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call this before using the getters; calling it again replaces the stored views and installs
     * new clients on the given WebView.
     */
    public void setView(WebController webController, ImageView imageView, FrameLayout layVideo, FastVideoView videoView, WebView webView) {
        this.image = imageView;
        this.layVideo = layVideo;
        this.video = videoView;
        this.web = webView;

        WebSettings webSettings = webView.getSettings();

        // Requests whose path starts with /assets/ are answered from the app's files directory, so
        // a page can load stored files without file access being turned on.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.InternalStoragePathHandler(webController.context, this.getContext().getFilesDir()))
                .build();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        // Lets media in the page start playing without a touch.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach the controller's exposed methods through the global object named
        // webController.
        webView.addJavascriptInterface(webController, "webController");

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.v("Dormerex.Main", "Console: " + consoleMessage.message() + " " + consoleMessage.messageLevel() + " " + consoleMessage.lineNumber());
                // Returning true marks the message as handled, so WebView does not log it a second
                // time on its own.
                return true;
            }
        };
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // The loader returns null for URLs outside its domain and path, and a null result
                // lets WebView fetch the request itself.
                WebResourceResponse response = assetLoader.shouldInterceptRequest(request.getUrl());
                Log.v("Dormerex.Main", "Console: access " + request.getUrl() + " " + response);
                return response;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.v("Dormerex.Web", "Webview Error: " + request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v("Dormerex.Web", "Webview Load: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources, such as a missing image, return here without further
                // action; only an error for the page's current URL hides the view.
                if(!Objects.equals(request.getUrl().toString(), web.getUrl())) return;
                Log.v("Dormerex.Web", "Webview Error: " + request.getUrl() + " " + error.getDescription());
                web.setVisibility(GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v("Dormerex.Web", "Webview Loaded: " + url);
            }
        });
    }

    public ImageView getImage() {
        return image;
    }

    public FrameLayout getLayVideo() {
        return layVideo;
    }

    public FastVideoView getVideo() {
        return video;
    }

    public WebView getWeb() {
        return web;
    }
}
