/*
 * Makes sure the device holds a stored registration before the app proceeds. The thread starts
 * itself on construction, checks the code saved in data.dat and, when none is stored, registers
 * with the server in a retry loop. Callers poll createCompleted to learn when a usable
 * registration exists. isOnline is a separate blocking reachability check.
 */
package dormerex.bildschirm_cloud.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import dormerex.bildschirm_cloud.activities.StartActivity;

public class StartThread extends Thread{

    /**
     * volatile because this thread writes it while callers of createCompleted read it from other
     * threads.
     */
    private volatile boolean createFinish = false;
    private final String deviceID;
    private final Context context;


    public StartThread(Context context,String deviceID){
        this.context = context;
        this.deviceID = deviceID;
        // Started last so run sees both final fields assigned.
        this.start();
    }

    @Override
    public void run() {
        String code = MemoryConn.getData(context,"data.dat","code");

        if(code.equals("") || code.equals("-1")){//Recreate account if exists no data
            signingUp();
        } else createFinish = true;
    }

    private void signingUp(){
        createFinish = false;
        // Clears stored data first so a half-finished earlier registration is not reused.
        MemoryConn.saveData(context,"data.dat",null);
        String code = "-1";
        // Repeats until the server returns a code other than "-1"; a reply without code gives ""
        // and also ends the loop.
        while(code.equals("-1")) {
            try {
                JSONObject sending_data = new JSONObject();
                sending_data.put("system", Build.VERSION.RELEASE);
                sending_data.put("model", StartActivity.getDeviceName());
                sending_data.put("imei", deviceID);
                sending_data.put("notif_token","-");
                sending_data.put("app_id","-");
                JSONObject recived_data = ServerConn.sendData("0", sending_data);

                // optInt yields 0 when ERROR is absent, so such a reply counts as success.
                int error = recived_data.optInt("ERROR");
                if(error == 0) {
                    code = recived_data.optString("code");
                    MemoryConn.saveData(context, "data.dat", recived_data.toString());
                }
                // Pauses 400 ms between attempts; an exception from sendData skips this pause, so
                // the next attempt follows at once.
                if(code.equals("-1")) Thread.sleep(400);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        createFinish = true;
    }


    public static boolean isOnline() {
        try {
            // Blocks the caller until the check ends; interruption or task failure reports
            // offline.
            return new InternetCheck().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    static class InternetCheck extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPostExecute(Boolean internet) {}

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Socket sock = new Socket();
                //Google server
                InetSocketAddress sockaddr = new InetSocketAddress("8.8.8.8", 53);
                // Succeeds only if a TCP connection to port 53 opens within 1500 ms.
                sock.connect(sockaddr, 1500);
                sock.close();
                return true;
            } catch (IOException e) { return false; }
        }
    }

    public boolean createCompleted(){
        return createFinish;
    }

}
