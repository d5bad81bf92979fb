/*
 * Static helpers around an Android app's private files directory: small text files are read,
 * written, parsed as JSON objects or arrays, and deleted by saving null. The directory is pruned
 * of every entry not in a keep list built from the fixed file names, the media map, the logo and
 * the pending downloads. Image files are decoded with power-of-two downsampling, files are hashed
 * with SHA-512, and archives are unpacked under a target folder. WiFi joining, HDMI and USB
 * probing, and array and JSON search helpers complete the set; no method keeps state between
 * calls.
 */
package dormerex.bildschirm_cloud.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dormerex.bildschirm_cloud.media.MediaItem;

public class MemoryConn {

    /**
     * Log tag used only by getUSB; the other methods log under their own literal tag.
     */
    static final String TAG = "Memory";

    public static final String LOGO = "logo.dat";
    public static final String DATA = "data.dat";
    public static final String DEVICE = "device1.dat";
    public static final String LAST_DOWNLOAD = "last_download.dat";
    public static final String TO_DOWNLOAD = "to_download.dat";
    public static final String REQUESTS = "requested.dat";
    public static final String REQUESTS_REALISED = "requested_realised.dat";

    private static final int IMAGE_MAX_SIZE = 1920;

    /**
     * Top-level names that cleanCatalogue(Context, ...) always keeps, whatever the media map and
     * download list hold.
     */
    private static final String[] exceptions = new String[]{LOGO, DEVICE, DATA, LAST_DOWNLOAD, TO_DOWNLOAD, REQUESTS, REQUESTS_REALISED};

    /**
     * Resolves the name inside getFilesDir(), so callers pass bare names such as DATA.
     */
    public static String readSavedData(Context context, String filename){
        String path = context.getFilesDir().getAbsolutePath() + File.separator + filename;
        return readSavedData(path);
    }

    /**
     * Any exception, including a missing file, yields "" rather than null. Lines are joined with
     * no separator, so a file holding "a\nb" reads back as "ab".
     */
    public static String readSavedData(String path){
        String result = "";
        try{
            FileInputStream   fin =  new FileInputStream(path);
            InputStreamReader in = new InputStreamReader ( fin );
            BufferedReader    r = new BufferedReader( in );
            for (String line = r.readLine(); line != null; line = r.readLine()) result += line;
            in.close();
        }catch (Exception x){
            return "";
        }
        Log.v("Dormerex.Memory", "readSavedData " + path + " " + result);
        return result;
    }

    /**
     * Same path rule as readSavedData(Context, String), so the two read and write the same file.
     */
    static void writeData(Context context, String filename, String data){
        String path = context.getFilesDir().getAbsolutePath() + File.separator + filename;
        writeData(path, data);

    }

    /**
     * FileOutputStream opened without append truncates, so each call replaces the whole file;
     * failures are only logged.
     */
    static void writeData(String path, String data){
        Log.v("Dormerex.Memory", "writeData " + path + " " + data);
        try {
            FileOutputStream fos = new FileOutputStream(path);
            OutputStreamWriter out = new OutputStreamWriter(fos);
            out.write(data);
            out.flush();
            out.close();
        }catch (Exception x){
            Log.v("Dormerex.Memory", "writeData ERROR " + path);
        }
    }

    /**
     * A missing file reads as "", which fails to parse, so absent and malformed files both give
     * null here.
     */
    public static JSONObject getData(Context context, String filename){
        JSONObject result = null;
        try {
            result = new JSONObject(readSavedData(context, filename));
        } catch (JSONException e) { }
        return result;
    }

    /**
     * Unlike getData, a missing or malformed file gives an empty array, so callers can loop
     * without a null check.
     */
    public static JSONArray getDataArray(Context context, String filename){
        JSONArray result = null;
        try {
            result = new JSONArray(readSavedData(context, filename));
        } catch (JSONException e) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * A missing file, key or JSON null returns the string "-1".
     */
    public static String getData(Context context, String filename, String key){
        return getData(context, filename, key, "-1");
    }

    public static String getData(Context context, String filename, String key, String default_value){
        JSONObject data = getData(context, filename);
        if(data == null) return default_value;
        // isNull is checked first so an explicit JSON null gives the default; optString turns
        // other types into text, e.g. a stored 5 returns "5".
        return data.isNull(key) ? default_value : data.optString(key, default_value);
    }

    /**
     * Passing null removes the file; anything else is written via toString(), so a JSONObject or
     * JSONArray round-trips through getData or getDataArray.
     */
    public static void saveData(Context context, String filename, Object jsonObject){
        if(jsonObject == null) deleteFile(new File(context.getFilesDir().getAbsolutePath() + File.separator + filename));
        else writeData(context, filename, jsonObject.toString());
    }

    /**
     * Decoding is capped at IMAGE_MAX_SIZE; BitmapFactory returns null when logo.dat is absent or
     * not an image.
     */
    public static Bitmap getLogo(Context context){
        String path_file = context.getFilesDir().getAbsolutePath() + File.separator + LOGO;
        File file = new File(path_file);
        Log.v("Dormerex.Memory", "Logo exists? " + file.exists());
        return decodeFile(file);
    }

    /**
     * Streams the file in 8 KB chunks, so memory use does not grow with file size. Returns 128
     * lowercase hex characters for the 64-byte digest, or null when the file is missing or cannot
     * be read.
     */
    public static String calculateHash(File file){ // Calculate hash
        if(file == null || !file.exists()) {
            Log.v("Dormerex.Memory", "Calculate hash: file doesn't exist! (" + (file == null ? "NULL" : file.getAbsolutePath()) +")");
            return null;
        }
        MessageDigest digest;
        InputStream inputStream;
        try {
            digest = MessageDigest.getInstance("SHA-512");
            inputStream = new FileInputStream(file);
        } catch (NoSuchAlgorithmException | FileNotFoundException e) {
            Log.e("Dormerex.Memory", "Exception while getting digest or FileInputStream", e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while((read = inputStream.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            return byteArray2Hex(digest.digest());
        } catch (IOException e) {
            Log.e("Dormerex.Memory", "Unable to process file for SHA-512", e);
            return null;
        }finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("Dormerex.Memory", "Exception on closing SHA-512 input stream", e);
            }
        }
    }

    /**
     * Wraps the two-pass sampled decode with IMAGE_MAX_SIZE for both bounds.
     */
    public static Bitmap decodeFile(File file) {
        Bitmap b = decodeSampledBitmapFromResource(file, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE);
        if(b != null) Log.v("Dormerex.Memory", "Calculated size: " + b.getWidth()  + " " + b.getHeight());
        return b;
    }

    /**
     * File.delete fails on a non-empty directory, so directories are emptied first. Each child
     * goes back through deleteFile, which makes the removal recursive.
     */
    public static boolean deleteFile(File file){
        if(file != null && file.exists()) {
            // No exceptions are passed, so has() never matches and every child is removed.
            if(file.isDirectory()) cleanCatalogue(file);
            if(file.delete()) {
                Log.v("Dormerex.Memory", "Deleted file: " + file.getAbsolutePath());
                return true;
            }
        }

        Log.v("Dormerex.Memory", "Couldn't delete file. " + (file != null) + " " + (file != null && file.exists()));
        return false;
    }

    /**
     * Overwrites the target; try-with-resources closes both streams even when the copy fails, and
     * any IOException makes the result false.
     */
    public static boolean copyFile(File from, File to){
        try (InputStream is = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            Log.v("Dormerex.Memory", "Copied file" + from.getAbsolutePath() +" to "+ to.getAbsolutePath());
            return true;
        } catch(IOException e) { e.printStackTrace(); }
        Log.v("Dormerex.Memory", "Couldn't copied " + from.getAbsolutePath() +" to "+ to.exists() );
        return false;
    }

    /**
     * Builds the keep list, then deletes every other top-level entry of the files directory; a
     * null map or logo just adds nothing.
     */
    public static void cleanCatalogue(Context context, Map<Integer, List<MediaItem>> map, String logo){
        File dir = new File(context.getFilesDir().getAbsolutePath());
        if(!dir.exists() || !dir.isDirectory()) return;
        ArrayList<String> exs = new ArrayList<>(Arrays.asList(exceptions));
        JSONArray downloads = getDataArray(context, TO_DOWNLOAD);

        // Each item keeps its file plus the ".temp" name used while it is still being written.
        if(map != null) map.values().forEach(list -> list.forEach(item -> {
            exs.add(item.file);
            exs.add(item.file + ".temp");
            // items of type 6 also keep a file named after the item
            if(item.type == 6) exs.add(item.name);
        }));
        if(logo != null) exs.add(logo);

        // Pending downloads and their ".temp" files are also kept, so a download in progress is
        // not wiped.
        for(int i=0; i < downloads.length(); i++) {
            exs.add(downloads.optString(i));
            exs.add(downloads.optString(i) + ".temp");
        }
        Log.v("Dormerex.Memory", "cleanCatalog file:" + dir.getAbsolutePath());
        Log.v("Dormerex.Memory", "cleanCatalog exceptions:" + exs);
        // Names are compared only at the top level; a subdirectory not in the list is deleted with
        // all its contents.
        cleanCatalogue(dir, exs.toArray(new String[0]));
    }

    /**
     * Exact name match via has(); with no exceptions the directory is emptied but kept itself.
     */
    public static void cleanCatalogue(File dir, String... exceptions){
        if(dir == null || !dir.exists() || !dir.isDirectory()) return;
        String[] files = dir.list();
        if(files == null) return;
        // dir.list() gives bare names, so exceptions must be bare names too, not paths.
        for(String file : files) if(!has(exceptions, file)){
            deleteFile(new File(dir, file));
        }
    }

    /**
     * Opening the JarFile comes first, so an unreadable archive throws before the target directory
     * is touched. The target is then wiped and recreated, so its old contents never survive an
     * unpack.
     */
    public static void unpack(File archiveFile, File targetDirectory) throws IOException {
        try (JarFile jarFile = new JarFile(archiveFile)) {
            Enumeration<JarEntry> enumeration = jarFile.entries();

            deleteFile(targetDirectory);
            targetDirectory.mkdir();
            // The trailing separator keeps a sibling such as "out2" from passing the prefix test
            // for "out".
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;

            while(enumeration.hasMoreElements()){
                JarEntry file = enumeration.nextElement();
                // Entry names may contain "../"; the canonical-path check on the next line is what
                // drops those.
                File f = new File(targetDirectory.getAbsolutePath() + File.separator + file.getName());
                // skip entries that would end up outside the target directory
                if(!f.getCanonicalPath().startsWith(targetPath)) continue;
                if(file.isDirectory()) f.mkdirs();
                else { // if its a file
                    // an archive need not list the folders that hold its files
                    f.getParentFile().mkdirs();
                    // Data is copied one byte at a time until available() reports nothing left.
                    try (InputStream is = jarFile.getInputStream(file); // get the input stream
                         FileOutputStream fos = new FileOutputStream(f)) {
                        while(is.available() > 0)  fos.write(is.read());
                    }
                }
            }
        }
    }

    /**
     * Base64.DEFAULT wraps output into lines, so the result can contain newline characters.
     */
    static String textToBase64(String text){
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Inverse of textToBase64; the UTF-8 decode restores non-ASCII text.
     */
    static String base64ToText(String base64){
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Reads the first integer from the HDMI switch state file, trying a second sysfs path when the
     * first is absent. A value above 0 means true; a missing file or non-numeric content gives
     * false.
     */
    public static boolean isHDMISwitchSet(){
        File hdmiswitch = new File("/sys/devices/virtual/switch/hdmi/state");
        if(!hdmiswitch.exists()) hdmiswitch = new File("/sys/class/switch/hdmi/state");
        try {
            Scanner fileScanner = new Scanner(hdmiswitch);
            int val = fileScanner.nextInt();
            fileScanner.close();
            if (val > 0) return true;
        } catch (Exception e) { }
        return false;
    }


    /**
     * Returns null if either array is null; e.g. {"a"} with "b", "c" gives {"a", "b", "c"}.
     */
    public static String[] concatenate(String[] a, String... b) {
        if(a == null || b == null) return null;
        int aLen = a.length;
        int bLen = b.length;
        String[] c = new String[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Linear search using equals; a null array or null param is false even when the array holds
     * null.
     */
    public static <T> boolean has(T[] array, T param){
        if(array == null || param == null) return false;
        for(T t : array) if(param.equals(t)) return true;
        return false;
    }

    /**
     * Doubles a power of two while both halved dimensions divided by it stay at or above the
     * request, so the decoded image is never smaller than requested. For 8000x6000 with 1920x1920,
     * the halves are 4000x3000: 1 passes, 2 gives 2000x1500, which fails, so the result is 2 and a
     * 4000x3000 bitmap. A 4000x3000 source gives 1 and decodes at full size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Log.v("Dormerex.Memory", "Calculate size: " + width  + " " + height + " "  + reqWidth + " " + reqHeight);
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        Log.v("Dormerex.Memory", "Calculated size: " + inSampleSize + " " + width  + " " + height);

        return inSampleSize;
    }

    /**
     * The first pass only fills outWidth and outHeight without allocating pixels; the sample size
     * is then set and the second pass decodes for real.
     */
    public static Bitmap decodeSampledBitmapFromResource(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Every /storage entry whose path lacks "emulated", "sdcard" and "self" is returned, not only
     * the first; null means no directory, no listing or no candidate.
     */
    public static File[] getUSB(){
        File main = new File("/storage");
        if(!main.exists()) {
            Log.e(TAG, "getUSB: '/storage' does not exist on this device");
            return null;
        }
        File[] files = main.listFiles();
        if(files == null) {
            Log.e(TAG, "getUSB: Null when requesting directories inside '/storage'");
            return null;
        }
        List<File> possibleUSB = new ArrayList<>();
        for(File f : files) {
            String fn = f.getPath();
            if(!fn.contains("emulated") && !fn.contains("sdcard") && !fn.contains("self"))
                possibleUSB.add(new File(fn));
            else Log.v(TAG, "getUSB: Found '" + fn + "' - not USB");
        }
        if(possibleUSB.size() == 0) {
            Log.e(TAG, "getUSB: Did not find any possible USB mounts");
            return null;
        }
        else if(possibleUSB.size() > 1) Log.v(TAG, "getUSB: Found multiple possible USB mount points, choosing the first one");
        return possibleUSB.toArray(new File[0]);
    }

    /**
     * %02x on a byte prints its unsigned value padded to two digits, e.g. -1 becomes "ff" and 10
     * becomes "0a".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }


    /**
     * Walks directories breadth-first with a queue and adds length() for each entry found,
     * subdirectories included. A plain file returns its own length; a null or missing file returns
     * 0.
     */
    public static long getFileSize(File file) {
        if(file == null || !file.exists()) return 0;
        if(!file.isDirectory()) return file.length();

        long length = 0;
        List<File> files = new LinkedList<>();
        files.add(file);
        while(!files.isEmpty()){
            File f = files.remove(0);
            if(!f.exists()) continue;
            File[] list = f.listFiles();

            if(list != null && list.length != 0) {
                for(File child : list){
                    length += child.length();
                    if(child.isDirectory()) files.add(child);
                }
            }
        }

        return length;
    }

    /**
     * Adds a WEP network with the key quoted as an ASCII passphrase. If addNetwork returns -1, the
     * key is retried unquoted, the form used for hex keys. Without ACCESS_FINE_LOCATION the
     * configured list is not read and the result is false. Otherwise the first saved network with
     * the quoted SSID is enabled and the reconnect result returned; any exception gives false.
     */
    public static boolean connectWiFi(Context context, WifiManager wifiManager, String accessPointName, String key) {
        try {
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\""+accessPointName+"\"";
            wifiConfiguration.wepKeys[0] = "\""+key+"\"";
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

            int netId = wifiManager.addNetwork(wifiConfiguration);
            // WiFi is switched on after the first add, before the retry and the connect.
            wifiManager.setWifiEnabled(true);

            if(netId == -1){
                wifiConfiguration.wepKeys[0] = key;
                netId = wifiManager.addNetwork(wifiConfiguration);
            }

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for( WifiConfiguration i : list ) {
                // Saved SSIDs carry surrounding quotes, so the match needs them added too.
                if(i.SSID != null && i.SSID.equals("\"" + accessPointName + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    return wifiManager.reconnect();
                }
            }
            return false;
        }catch (Exception x){
            return false;
        }
    }

    /**
     * WPA-PSK variant of connectWiFi with TKIP and CCMP allowed. There is no retry on -1, so
     * connecting relies on a network with this SSID already being saved.
     */
    public static boolean connectWiFiWPA(Context context, WifiManager wifiManager, String accessPointName, String key){
        try{
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\"" + accessPointName + "\"";
            wifiConfiguration.preSharedKey = "\"" + key + "\"";
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            Log.v("Dormerex.Memory", "connecting" + wifiConfiguration.SSID);
            wifiManager.addNetwork(wifiConfiguration);
            Log.v("Dormerex.Memory", "after connecting" + wifiConfiguration.SSID);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            for(WifiConfiguration i : wifiManager.getConfiguredNetworks()){
                if(i.SSID != null && i.SSID.equals("\""+accessPointName+"\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    Log.v("Dormerex.Memory", "re connecting" + i.SSID);
                    return wifiManager.reconnect();
                }   
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Two hex digits make one byte, high digit first; e.g. "0aff" gives {0x0a, (byte) 0xff}. An
     * odd length throws StringIndexOutOfBoundsException at the last pair.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Delegates to indexOf, so the same equals rules apply.
     */
    public static boolean has(JSONArray array, Object obj) throws JSONException {
        return indexOf(array, obj) != -1;
    }

    /**
     * Uses equals, so types must match: an Integer 1 in the array does not equal a Long 1.
     */
    public static int indexOf(JSONArray array, Object obj) throws JSONException {
        for(int i = 0; i < array.length(); i++) if(array.get(i).equals(obj)) return i;
        return -1;
    }

    /**
     * Returns the first element that is an object and whose field equals value; other elements are
     * skipped. Because opt returns null for an absent key, a null value also matches objects
     * lacking the field.
     */
    public static JSONObject getWithValue(JSONArray array, String field, Object value){
        if(array == null || field == null) return null;
        for(int i = 0; i < array.length(); i++){
            JSONObject object = array.optJSONObject(i);
            if(object == null) continue;
            Object val = object.opt(field);
            if((value == null && val == null) || Objects.equals(value, val)) return object;
        }
        return null;
    }

    /**
     * Searches each list in the map's iteration order and returns the first item whose file
     * matches; the map itself must not be null.
     */
    public static MediaItem getItemByFile(Map<Integer, List<MediaItem>> map, String file){
        if(file == null) return null;

        for(Map.Entry<Integer, List<MediaItem>> entry : map.entrySet()) {
            MediaItem item = entry.getValue().stream().filter(i -> i.file.equals(file)).findFirst().orElse(null);
            if(item != null) return item;
        }
        return null;
    }

    /**
     * Keeps and returns the existing value only when its class is exactly that of value. Otherwise
     * value is stored and returned: a key holding Integer 3 queried with "x" becomes "x". value
     * must be non-null whenever the key is present.
     */
    public static <T> T computeIfAbsent(JSONObject object, String key, T value) throws JSONException {
        Object val = object.opt(key);
        if(val != null && val.getClass().equals(value.getClass())) return (T) val;
        else object.put(key, value);
        return value;
    }

}
