/*
 * Background sync worker: each intent reads the registration stored in data.dat, sends a device
 * status report to endpoint "1" and, on success, downloads the listed media, the sound and the
 * logo before storing the reply as the new data.dat. Missing stored data or an ERROR of 101 wipes
 * data.dat and restarts the app. requested_realised.dat is sent with the report and
 * to_download.dat lists files due; both are cleared once a reply is saved. A static flag set in
 * onCreate and cleared in onDestroy tells others whether the service exists.
 */
package dormerex.bildschirm_cloud.controllers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

import dormerex.bildschirm_cloud.activities.StartActivity;

public class mService  extends IntentService {

    public mService() {
        super("MyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Context context = getApplicationContext();
        JSONObject sending_data = new JSONObject();
        JSONObject data = MemoryConn.getData(context,"data.dat"), recived_data;
        Log.v(LOG_PREFIX + TAG,"Start Service! ("+(data == null)+")");
        if(data == null) {
            MemoryConn.saveData(context,"data.dat",null);
            StartActivity.restartApp(getApplication());
            return;
        }
        try {
            JSONArray requested_realised = MemoryConn.getDataArray(context, "requested_realised.dat");

            File rootPath = Environment.getDataDirectory();
            File logo = new File(context.getFilesDir().getAbsolutePath() + File.separator+"logo.dat");
            String logoPath, hash;
            WifiManager wmgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            // The stored code identifies the device; "-1" is sent when it is missing.
            sending_data.put("code",data.optString("code","-1"));
            sending_data.put("version",StartActivity.getVersion(context));
            sending_data.put("screen",MemoryConn.isHDMISwitchSet() ? "1" : "0");
            sending_data.put("memory_free",rootPath.getFreeSpace());
            sending_data.put("memory_total",rootPath.getTotalSpace());
            sending_data.put("time_zone",TimeZone.getDefault().toZoneId().getId());
            // getIpAddress returns null without connection info, and JSONObject.put with a null
            // value leaves local_ip out.
            if(wmgr != null )sending_data.put("local_ip", getIpAddress(wmgr.getConnectionInfo()));

            sending_data.put("realised_requests",requested_realised);
            recived_data = ServerConn.sendData("1", sending_data); //Requesting actual data

            Log.v(LOG_PREFIX + TAG,"ERROR? "+recived_data.optInt("ERROR"));
            // optInt yields 0 when ERROR is absent, so only a non-zero numeric ERROR takes the
            // other branch.
            if(recived_data.optInt("ERROR") == 0){
                // A sync of "0" returns before anything is saved or cleared, so
                // requested_realised.dat and data.dat stay as they were.
                if(recived_data.optString("sync","1").equals("0")) return;
                JSONArray medias = recived_data.optJSONArray("medias");
                JSONArray loop_medias;
                JSONObject media;

                //Saving the list of media files to download
                if(medias != null) {
                    // Records the non-empty file names before any download starts.
                    loop_medias = new JSONArray();
                    for(int i = 0; i < medias.length(); i++) {
                        String str = medias.getJSONObject(i).optString("media_file","");
                        if(!str.isEmpty()) loop_medias.put(str);
                    }
                    MemoryConn.saveData(context,"to_download.dat",loop_medias);

                    //Downloading medias to local memory
                    for (int i = 0; i < medias.length(); i++) {
                        media = medias.getJSONObject(i);
                        if(media.getInt("media_type") != 4) {//media type 4 is not downloaded
                            if(! downloadFile(context,media)){//Remove if cannot download
                                medias.remove(i);
                                i--;
                            } else if(media.getInt("media_type") == 6){// ZIP
                                Log.v(LOG_PREFIX + TAG,"Data: "+media);
                                Log.v(LOG_PREFIX + TAG,"ZIP: "+media.optString("media_file",""));
                                Log.v(LOG_PREFIX + TAG,"Folder: "+media.optString("media_name",""));

                                // Unpacking runs whenever downloadFile returns true, including
                                // when the file already matched its hash, and only if the folder
                                // resolves inside the files directory.
                                File folder = new File(context.getFilesDir().getAbsolutePath() + File.separator+media.optString("media_name",""));
                                if(isInFilesDir(context, folder)) {
                                    MemoryConn.unpack(new File(context.getFilesDir().getAbsolutePath() + File.separator+media.optString("media_file","")),
                                            folder);
                                    Log.v(LOG_PREFIX + TAG,Arrays.toString(folder.listFiles()));
                                }
                            }
                        }
                    }
                }

                // isNull is true for a missing or null sound, which is kept as is; otherwise a
                // failed download removes sound from the saved reply.
                if(! (recived_data.isNull("sound") || downloadFile(context,recived_data.getJSONObject("sound"))))//Test file for downloading
                    recived_data.remove("sound"); //Remove if cannot download

                // medias is the array held inside recived_data, so entries dropped above are also
                // dropped from what is saved.
                MemoryConn.saveData(context,"data.dat", recived_data); //Saving the actual data in local memory

                // Cleared only after the new data is stored; an exception earlier leaves both for
                // the next run.
                MemoryConn.saveData(context,"requested_realised.dat",null);
                MemoryConn.saveData(context,"to_download.dat",null);

                if(!recived_data.optString("client_logo","").isEmpty()){//Testing logo file
                    hash = MemoryConn.calculateHash(logo);
                    String catalog = recived_data.optString("cloud_catalog");
                    String logo_name = recived_data.getString("client_logo");
                    // e.g. cloud_catalog "c1" and client_logo "a.png" give "c1/logo/a.png",
                    // fetched relative to MEDIA_URL.
                    if(!catalog.isEmpty()) logoPath = catalog + File.separator+"logo"+File.separator+logo_name;
                    else logoPath = "logo"+File.separator+logo_name;
                    Log.v(LOG_PREFIX + TAG,"Logo? "+hash+" "+logoPath);
                    Log.v(LOG_PREFIX + TAG,"Hash: "+recived_data.optString("logo_hash",""));
                    // Downloads when no local hash exists or it differs from logo_hash; an absent
                    // logo_hash is compared as "".
                    if(hash == null || !hash.equals(recived_data.optString("logo_hash","")))
                        ServerConn.getFileFromURL(logoPath,logo.getAbsolutePath());
                }else MemoryConn.deleteFile(logo);
            }else if(recived_data.getInt("ERROR") == 101){
                MemoryConn.saveData(context,"data.dat",null); //reset user data
                StartActivity.restartApp(getApplication());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        Log.v(LOG_PREFIX + TAG,"Stop Service!");
        super.onDestroy();
    }

    private static String getIpAddress(WifiInfo wifiInfo) {
        if(wifiInfo == null) return null;
        // The address arrives with the first octet in the low byte; e.g. 0x0100A8C0 gives
        // 192.168.0.1. Masking with 0xff drops the sign bits that >> copies in.
        int ip = wifiInfo.getIpAddress();

        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff)
        );
    }

    public static boolean isRunning() {
        return running;
    }

    private static boolean running = false;

    /**
     * Returns true when there is nothing to fetch or the local copy's hash equals media_file_hash;
     * false when the path leaves the files directory, the download fails, the file is absent
     * afterwards or its new hash differs.
     */
    private boolean downloadFile(Context context, JSONObject media) throws ExecutionException, InterruptedException {
        String file_path = media.optString("media_file","");
        if(file_path.isEmpty()) return true;
        boolean suc;
        File media_file = new File(context.getFilesDir().getAbsolutePath() + File.separator+file_path);
        if(!isInFilesDir(context, media_file)) return false;
        String hash = MemoryConn.calculateHash(media_file);
        Log.v(LOG_PREFIX + TAG,"Hash: "+hash);
        Log.v(LOG_PREFIX + TAG,"File: "+media_file.getAbsolutePath()+" "+(hash != null && hash.equals(media.optString("media_file_hash",""))));
        // A matching hash skips the network entirely.
        if(hash != null && hash.equals(media.optString("media_file_hash",""))) return true;

        // media_url is preferred, with media_file as the fallback path under MEDIA_URL; the file
        // must also exist after the call.
        if(!ServerConn.getFileFromURL(media.optString("media_url",media.optString("media_file","")),media_file.getAbsolutePath())
                || !new File(context.getFilesDir().getAbsolutePath() + File.separator+file_path).exists()) {
            Log.v(LOG_PREFIX + TAG, "Remove file from medias (" + file_path + ")");
            suc = false;
        } else {
            hash = MemoryConn.calculateHash(media_file);
            Log.v(LOG_PREFIX + TAG,"Hash: "+hash);
            suc = hash != null && hash.equals(media.optString("media_file_hash",""));
        }
        return suc;
    }

    /**
     * Canonical paths resolve .. and symbolic links; comparing against base plus separator keeps a
     * sibling such as files2 from counting as inside files. Any I/O error counts as outside.
     */
    private static boolean isInFilesDir(Context context, File file) {
        try {
            String base = context.getFilesDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; work arrives through onHandleIntent.
        return null;
    }

    private static final String TAG = "Service";
    private static final String LOG_PREFIX = "Signage.";
}
