/*
 * Holds one playlist entry built from a JSON object: media type, file name and hash, display name,
 * ordering fields, background value, active flag, duration, and the time windows in which it may
 * be shown. The constructor parses the projection windows once into two maps, one keyed by weekday
 * number and one keyed by an exception string. Each map entry is an array of start/end pairs in
 * decimal hours. Callers read the windows through the two getters, which return null for a day or
 * date that has no entry. Equality and hashing depend only on the file field, so two items for the
 * same file count as one entry in sets and maps.
 */
package dormerex.bildschirm_cloud.media;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasse zum verwalten einer Datei die zu einer Playlist gehört.
 *
 * Beeinhaltet folgenede Felder aus der Datenbank:
 *
 *      type   media_file_hash      projection   background
 *      file   position             active       duration
 *      name   sort
 *
 */
public class MediaItem {

    public final String file;
    public final String fileHash;
    public final String name;
    public final int sort;
    public final int position;
    public final int type;
    public final String background;
    public final boolean active;
    /**
     * The only field that is not final, so its value can be changed after construction.
     */
    public int duration;

    /**
     * Each value holds [start, end] pairs in decimal hours; for example, 08:30 to 17:45 is stored
     * as {8.5, 17.75}.
     */
    private final Map<Integer, double[][]> projectionWeekdays = new HashMap<>();
    private final Map<String, double[][]> projectionExceptions = new HashMap<>();

    /**
     * Copies the scalar fields of an existing item.
     */
    public MediaItem(MediaItem existingMedia) {

        this.type = existingMedia.type;
        this.duration = existingMedia.duration;
        this.sort = existingMedia.sort;
        this.position = existingMedia.position;
        this.name = existingMedia.name;
        this.file = existingMedia.file;
        this.fileHash = existingMedia.fileHash;
        this.background = existingMedia.background;
        this.active = existingMedia.active;
    }

    public MediaItem(JSONObject mediaObj) {
        this.type = mediaObj.optInt("media_type", 0);
        // Falls back to 5 * 1000 = 5000 when the key is missing or not a number.
        this.duration = mediaObj.optInt("duration", (5 * 1000));
        this.sort = mediaObj.optInt("sort", 0);
        this.position = mediaObj.optInt("position", 0);
        this.name = mediaObj.optString("media_name", "");
        this.file = mediaObj.optString("media_file", "");
        this.fileHash = mediaObj.optString("media_file_hash", "");
        this.background = mediaObj.optString("background_media", "000000");
        // Set to true only when the value, read as a string, is exactly "1"; a missing key gives
        // "0" and so false.
        this.active = Objects.equals(mediaObj.optString("active", "0"), "1");

        JSONObject projection = mediaObj.optJSONObject("projection");
        // A projection that is missing or is not an object leaves both maps empty.
        JSONObject projectionWeekdays = (projection == null) ? null : projection.optJSONObject("weekdays");
        JSONObject projectionExceptions = (projection == null) ? null : projection.optJSONObject("exceptions");

        if(projectionWeekdays != null) {
            Iterator<String> weekdayKeys = projectionWeekdays.keys();

            while (weekdayKeys.hasNext()) {
                String weekday = weekdayKeys.next();
                try {
                    JSONArray periods = projectionWeekdays.getJSONArray(weekday);
                    // Has one row per period, with column 0 holding the start and column 1 the
                    // end.
                    double[][] dayPeriods = new double[periods.length()][2];

                    for(int i = 0; i < periods.length(); i++) {
                        JSONObject period = periods.getJSONObject(i);
                        String[][] time = {period.getString("start").split(":"), period.getString("end").split(":")};

                        double[] dayValues = dayPeriods[i];
                        // Hours plus minutes divided by 60; a start of 07:15 gives 7 + 15/60 =
                        // 7.25.
                        dayValues[0] = Integer.parseInt(time[0][0]) + Integer.parseInt(time[0][1]) / 60d;
                        dayValues[1] = Integer.parseInt(time[1][0]) + Integer.parseInt(time[1][1]) / 60d;
                    }

                    // The put runs only after every period has parsed. One bad period or a
                    // non-numeric weekday key therefore drops that whole weekday, while the other
                    // weekdays still load.
                    this.projectionWeekdays.put(Integer.parseInt(weekday), dayPeriods);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if(projectionExceptions != null) {
            Iterator<String> exceptionKeys = projectionExceptions.keys();

            while (exceptionKeys.hasNext()) {
                String exception = exceptionKeys.next();

                try {
                    // Same parsing as for weekdays, but the key is kept as a string instead of
                    // being turned into a number.
                    JSONArray periods = projectionExceptions.getJSONArray(exception);
                    double[][] exceptionPeriods = new double[periods.length()][2];

                    for(int i = 0; i < periods.length(); i++) {
                        JSONObject period = periods.getJSONObject(i);
                        String[][] time = {period.getString("start").split(":"), period.getString("end").split(":")};

                        exceptionPeriods[i][0] = Integer.parseInt(time[0][0]) + Integer.parseInt(time[0][1]) / 60d;
                        exceptionPeriods[i][1] = Integer.parseInt(time[1][0]) + Integer.parseInt(time[1][1]) / 60d;
                    }

                    // Keys are stored exactly as they appear in the JSON, so lookups must use the
                    // same string format.
                    this.projectionExceptions.put(exception, exceptionPeriods);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the weekday had no entry or failed to parse; an empty array means the day
     * was listed with no periods.
     */
    public double[][] getProjectionWeekday(Integer weekday) {
        return projectionWeekdays.get(weekday);
    }

    public double[][] getProjectionException(String date) {
        return projectionExceptions.get(date);
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "type='" + type + '\'' +
                "name='" + name + '\'' +
                ", file='" + file + '\'' +
                ", active='" + active + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItem item = (MediaItem) o;
        // Only file is compared, so items that differ in every other field are still equal;
        // hashCode uses the same single field so that it agrees with equals.
        return file.equals(item.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file);
    }
}
