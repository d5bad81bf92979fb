/*
 * Sends JSON requests to the server and downloads media files, each on an AsyncTask that the
 * static entry points start on the thread pool and then block on with get(), so the calling thread
 * waits for the network and receives the result directly. sendData posts to API_URL plus a padded
 * endpoint and parses the decoded reply as a JSON object. getFileFromURL fetches a path under
 * MEDIA_URL into a local file. Both URL bases come from system properties read once when the class
 * loads.
 */
package dormerex.bildschirm_cloud.controllers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConn {

    /**
     * strings[0] is the endpoint and strings[1] the JSON text; the result is the decoded response
     * body, or "-1" for any exception or an empty body.
     */
    private static class SendingData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String res = "-1";
            Log.v(LOG_PREFIX + TAG,"Data: "+Arrays.toString(strings));
            try {
                // The endpoint is wrapped in FILLER on both sides, so endpoint "1" gives API_URL +
                // "xx1xx".
                URL url = new URL(API_URL + FILLER + strings[0]+FILLER);
                HttpURLConnection conn =  (HttpURLConnection) url.openConnection();

                // Reading may stall up to 10 s and connecting up to 15 s; a timeout raises an
                // exception that the catch turns into "-1".
                conn.setReadTimeout(10000 /*milliseconds*/ );
                conn.setConnectTimeout(15000 /* milliseconds */ );
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // The body is a single form field, data, whose value is strings[1] passed through
                // MemoryConn.textToBase64 and then URL-encoded, so it travels as ordinary form
                // content.
                writer.write(URLEncoder.encode("data", "UTF-8")+"="+URLEncoder.encode(MemoryConn.textToBase64(strings[1]), "UTF-8"));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                Log.v(LOG_PREFIX + TAG,"Sending data: "+strings[1]);
                Log.v(LOG_PREFIX + TAG,"Sending url: "+url);
                // getResponseCode sends the request if it has not gone yet; getInputStream below
                // throws for an error status, which also ends in "-1".
                Log.v(LOG_PREFIX + TAG,"Response code: "+conn.getResponseCode());
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder response = new StringBuilder();
                String inputLine;
                // readLine drops line breaks, so a multi-line body is joined into one string
                // before decoding.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();
                Log.v(LOG_PREFIX + TAG,"Response in base64: "+response);
                res = MemoryConn.base64ToText(response.toString());

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_PREFIX + TAG,"Sending data ERROR! ");
                res = "-1";
            }
            Log.v(LOG_PREFIX + TAG,"Response: "+res);
            // Failures and empty replies therefore both reach the caller as "-1".
            if(res.equals("")) res = "-1";
            return res;
        }

        @Override
        protected void onPostExecute(String string) {
        }
    }

    /**
     * Downloads MEDIA_URL plus a relative path into "<target>.temp" and then moves it onto the
     * target. It returns true only after a successful rename.
     */
    private static class DownloadFile extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // strings[0] is appended to MEDIA_URL unchanged and strings[1] is the local target
                // path.
                URL url = new URL(MEDIA_URL+strings[0]);
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(10*1000);
                // Connecting may take at most 1 s; a read may stall at most 10 s.
                connection.setConnectTimeout(1000);
                connection.connect();
                Log.v(LOG_PREFIX + TAG,"Download url: "+MEDIA_URL+strings[0]);

                // download the file
                try (FileOutputStream out = new FileOutputStream(strings[1]+".temp");
                     BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
                    byte data[] = new byte[1024 * 8];
                    int count;
                    while ((count = input.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                        out.flush();
                    }
                }

                File file = new File(strings[1]+".temp");
                File newFile = new File(strings[1]);

                //delete old file
                MemoryConn.deleteFile(newFile);

                // The old target is already gone at this point, so a failed rename also discards
                // the temp copy and reports false.
                if(!file.renameTo(newFile)) {
                    MemoryConn.deleteFile(file);
                    Log.v(LOG_PREFIX + TAG,"Rename Failed!");
                    return false;
                }
                Log.v(LOG_PREFIX + TAG,"Saved file: "+strings[1]);
                Log.v(LOG_PREFIX + TAG,"Download Completed!");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                //delete temp file
                MemoryConn.deleteFile(new File(strings[1]+".temp"));
                Log.v(LOG_PREFIX + TAG,"Download Failed!");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
        }
    }

    public static JSONObject sendData(String whichPost, JSONObject data) throws InterruptedException, ExecutionException, JSONException {
        // The reply text must be a JSON object, so a failure result of "-1" makes the JSONObject
        // constructor throw JSONException instead of returning an object.
        return new JSONObject(new ServerConn.SendingData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,whichPost,data.toString()).get());
    }
    /**
     * The url is relative to MEDIA_URL and path is the local target path. The call blocks until
     * the download has finished.
     */
    static boolean getFileFromURL(String url, String path) throws ExecutionException, InterruptedException {
        return new ServerConn.DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,path).get();
    }

    private static final String TAG = "Connector";
    private static final String LOG_PREFIX = "Signage.";
    /**
     * Endpoints are appended directly, so the base supplies its own trailing slash, as the default
     * does.
     */
    private static final String API_URL = System.getProperty("signage.api", "https://api.signage.example/");
    private static final String FILLER = "xx";

    private static final String MEDIA_URL = System.getProperty("signage.media", "https://media.signage.example/");

}
