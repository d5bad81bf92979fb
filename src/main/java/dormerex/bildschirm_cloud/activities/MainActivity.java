/*
 * Runs a full-screen signage display that splits the screen into one to four frames and cycles
 * each frame through a list of images, videos and web pages, with optional looping background
 * sound. A repeating main-thread loop started in onResume alternates between keeping the
 * background service running and a refresh pass. The refresh pass may import a newer configuration
 * and media files from USB drives, then rebuilds the layout and playlists from the saved
 * configuration. Per-frame state lives in static maps keyed by frame position, so it outlives one
 * activity instance and is shared by the timers, video listeners and refresh pass. setLayout must
 * fill the frames and playlists before setMedias, setNextMedia and setMedia can show anything.
 */
package dormerex.bildschirm_cloud.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.warnyul.android.widget.FastVideoView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dormerex.bildschirm_cloud.R;
import dormerex.bildschirm_cloud.controllers.MemoryConn;
import dormerex.bildschirm_cloud.controllers.WebController;
import dormerex.bildschirm_cloud.controllers.mRunnable;
import dormerex.bildschirm_cloud.controllers.mService;
import dormerex.bildschirm_cloud.media.Frame;
import dormerex.bildschirm_cloud.media.MediaItem;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity
{
	/**
	 * Container that setLayout fills with frames and sublayouts; it is also the view whose first
	 * layout pass marks the activity ready.
	 */
	@BindView(R.id.content)
	LinearLayout root;

	public final static String TAG = "Main", TAG_S = "Storage", PROJECT = "project";
	/**
	 * Interval of the main loop in milliseconds. Because each tick does only half of the work, a
	 * full refresh happens every 20 seconds.
	 */
	private static final int DELAY = 10 * 1000;
	/**
	 * FORMAT parses full timestamps such as the config "date", last_download.dat and dated request
	 * keys. FORMAT_DATE makes the per-day keys used for projection exceptions and weekday request
	 * dates.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
	private static WifiManager wifiManager;
	private static WebController webController;
	/**
	 * Flipped on every loop tick, so ticks alternate between the service check and the refresh
	 * pass.
	 */
	private static boolean service = false;
	/**
	 * requesting holds positions that are showing a scheduled request item, which setMedias must
	 * not replace until its timer or video ends. showingLogo holds positions whose frame already
	 * shows the logo, so the logo is not redrawn on every pass.
	 */
	private static final Set<Integer> requesting = new HashSet<>(), showingLogo = new HashSet<>();
	private static int layout = -1, soundPosition = -1;
	private static Handler handler = null;
	private static Runnable runnable = null;
	/**
	 * thread allows the loop to reschedule itself; ready stays false until root has been laid out
	 * after onResume.
	 */
	private static boolean thread = false;
	private static boolean ready = false;
	private static String soundFile, soundHash;
	/**
	 * Per-position state: the active advance timer, the prepared video player, the playlist, the
	 * index of the current item in that playlist, and the item currently shown, which may be a
	 * request copy that is not in the playlist.
	 */
	private static final Map<Integer, mRunnable> mapRunnableNext = new HashMap<>();
	private static final Map<Integer, MediaPlayer> mps = new HashMap<>();
	private static final Map<Integer, List<MediaItem>> medias = new HashMap<>();
	private static final Map<Integer, Integer> mediaPositions = new HashMap<>();
	private static final Map<Integer, MediaItem> mediaUsed = new HashMap<>();
	/**
	 * Frames are views of this activity instance, so unlike the static maps this map is rebuilt
	 * with each instance.
	 */
	private final Map<Integer, Frame> frames = new HashMap<>();
	private static MediaPlayer soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		ButterKnife.bind(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Static state can survive from an earlier instance. Resetting layout to -1 forces
		// setLayout to build frames for this instance's views even when the saved layout number is
		// unchanged.
		layout = soundPosition = -1;
		showingLogo.clear();
		webController = new WebController(this);
		// Applies the last saved configuration right away, so sound and frames are set up before
		// the first loop tick.
		JSONObject json = MemoryConn.getData(this, "data.dat");
		if (json != null)
		{
			playMusic(json);
			setLayout(json);
		}

		Thread.setDefaultUncaughtExceptionHandler((t, e) ->
				StartActivity.handleUncaughtException(MainActivity.this, e));
	}

	@Override
	protected void onResume()
	{
		Log.v("Dormerex." + TAG, "onResume");
		super.onResume();

		// Resumes videos that onPause paused mid-playback (position past 1 ms). A player that
		// throws is treated as unusable: its frame's video is hidden and the position forgotten,
		// so the next setNextMedia starts the list from the beginning.
		mps.forEach((i, p) ->
		{
			try
			{
				if (p == null || p.isPlaying())
					return;

				if (p.getCurrentPosition() > 1)
				{
					p.start();
				}
			}
			catch (Exception e)
			{
				Frame frame = frames.get(i);
				if (frame != null)
				{
					frame.getLayVideo().setVisibility(View.INVISIBLE);
					mediaPositions.remove(i);
					mediaUsed.remove(i);
				}
			}
		});

		// setOrientation and setMedias need measured views. This one-shot listener marks the
		// activity ready and shows media once, passing null so scheduled requests are not checked
		// here.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressLint("InlinedApi")
			@Override
			public void onGlobalLayout()
			{
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				ready = true;
				setOrientation(root);
				setMedias(null);
			}
		});

		thread = true;
		ready = false;
		// Removes the runnable of any earlier resume so only one loop ever runs on the shared
		// handler.
		if (handler != null)
			handler.removeCallbacks(runnable);
		handler = new Handler(Looper.getMainLooper());
		handler.post(runnable = () ->
		{
			// Example: the first tick sets service to true and only ensures the service runs; the
			// tick 10 s later sets it to false and does the USB import and refresh below.
			service = !service;
			Log.v("Dormerex." + TAG, "Start service? " + service + " " + !mService.isRunning());
			if (service)
			{
				if (!mService.isRunning())
				{
					startService(new Intent(this, mService.class));
				}

				if (thread)
					handler.postDelayed(runnable, DELAY);
				return;
			}

			// USB import: each drive root may hold bildschirm_data.json, a JSON array of
			// configurations. Only entries whose "code" equals the saved configuration's code are
			// applied.
			JSONObject obj = MemoryConn.getData(this, "data.dat");
			File[] allUSB = MemoryConn.getUSB();
			if (allUSB != null && obj != null)
			{
				for (File usb : allUSB)
				{
					try
					{
						String data = MemoryConn.readSavedData(usb.getAbsolutePath() + File.separator + "bildschirm_data.json");
						JSONArray arr = new JSONArray(data);

						Log.v("Dormerex." + TAG_S, "Array: " + arr);
						for (int i = 0; i < arr.length(); ++i)
						{
							JSONObject actual = arr.optJSONObject(i);
							Log.v("Dormerex." + TAG_S, "Obj: " + actual);
							if (actual != null)
								Log.v("Dormerex." + TAG_S, "Code: 0 " + actual.optString("code", "-1"));
							Log.v("Dormerex." + TAG_S, "Code: 1 " + obj.optString("code"));

							if (actual != null && actual.optString("code", "-1").equals(obj.optString("code")))
							{
								Log.v("Dormerex." + TAG_S, "Setting: " + actual.optString("setting", "0"));
								Log.v("Dormerex." + TAG_S, "SSID: " + actual.optString("wifi_ssid", ""));
								// A non-empty SSID triggers a Wi-Fi join, trying connectWiFiWPA
								// first and connectWiFi only if that returns false.
								if (!actual.optString("wifi_ssid", "").isEmpty())
								{
									String ssid = actual.optString("wifi_ssid", ""), pass = actual.optString("wifi_password", "");
									if (!MemoryConn.connectWiFiWPA(this, wifiManager, ssid, pass))
									{
										if (!MemoryConn.connectWiFi(this, wifiManager, ssid, pass))
										{
											Log.v("Dormerex." + TAG_S, "Couldnt connect to: " + ssid);
										}
										else
											Log.v("Dormerex." + TAG_S, "Connected(1) to: " + ssid);
									}
									else
										Log.v("Dormerex." + TAG_S, "Connected(2) to: " + ssid);

								}

								// Setting "1" opens the system settings screen and ends this tick
								// early, so the refresh pass below is skipped for this tick.
								if (actual.optString("setting", "0").equals("1"))
								{
									runOnUiThread(() ->
											startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0));
									if (thread)
										handler.postDelayed(runnable, DELAY);
									return;
								}

								// no media list: go on with the next drive
								if (actual.isNull("medias"))
									break;

								JSONArray mediaObj = actual.getJSONArray("medias");
								Date last = null;
								try
								{
									Log.v("Dormerex." + TAG_S, "Last: " + MemoryConn.readSavedData(this, "last_download.dat"));
									// When last_download.dat cannot be parsed, last stays null and
									// any dated entry counts as new.
									last = FORMAT.parse(MemoryConn.readSavedData(this, "last_download.dat"));
								}
								catch (ParseException ignore)
								{
								}

								Date actualDate;
								try
								{
									actualDate = FORMAT.parse(actual.optString("date", "-1"));
								}
								catch (ParseException ignore)
								{
									continue;
								}

								if (actualDate != null)
								{
									Log.v("Dormerex." + TAG_S, "Actual: " + FORMAT.format(actualDate));
								}

								if (last != null)
									Log.v("Dormerex." + TAG_S, "Last: " + FORMAT.format(last));

								if (last != null && actualDate != null)
									Log.v("Dormerex." + TAG_S, "After? " + actualDate.after(last));

								// Only an entry dated strictly after the last import is applied.
								// Example: last 2020-01-01 10:00:00 and entry date equal to it
								// gives after() false, so the entry is skipped.
								if (actualDate == null || (last != null && !actualDate.after(last)))
									continue;

								boolean ok = true;
								// Copies each listed file from the drive's media folder into app
								// storage. Entries without a name, with a target path that leaves
								// storage, or whose hash differs from media_file_hash are skipped
								// without failing the import. A failed copy sets ok to false and
								// stops the loop.
								for (int m = 0; m < mediaObj.length() && ok; ++m)
								{
									JSONObject med = mediaObj.getJSONObject(m);
									String f = med.optString("media_file", "");
									Log.v("Dormerex." + TAG_S, "File: " + m + " " + f);
									if (f.isEmpty())
										continue;

									File m1 = new File(usb.getAbsolutePath() + File.separator + "media" + File.separator + f);
									File m2 = new File(getFilesDir().getAbsolutePath() + File.separator + f);
									if (!isInsideFolder(getFilesDir(), m2))
									{
										Log.v("Dormerex." + TAG_S, "Skipping file outside storage: " + f);
										continue;
									}

									String hash1 = MemoryConn.calculateHash(m1);
									Log.v("Dormerex." + TAG_S, "Hash: " + hash1 + " " + med.optString("media_file_hash", ""));
									if (hash1 == null || !hash1.equals(med.optString("media_file_hash", "")))
									{
										continue;
									}

									ok = MemoryConn.copyFile(m1, m2);
								}

								Log.v("Dormerex." + TAG_S, "OK? " + ok);
								// Only a full import records the new date and configuration.
								// Assigning obj makes the refresh below use the imported
								// configuration in this same tick.
								if (ok)
								{
									MemoryConn.saveData(this, "last_download.dat", FORMAT.format(actualDate));
									MemoryConn.saveData(this, "data.dat", actual);
									obj = actual;
									Toast.makeText(this, "UPDATE", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					catch (JSONException je)
					{
						je.printStackTrace();
						Log.v("Dormerex." + TAG_S, "ERROR");
					}
				}
			}

			try
			{
				// Refresh pass, skipped until root has been laid out. Order matters: setLayout
				// builds frames and playlists, and setMedias then picks items from them.
				if (obj != null && ready)
				{
					playMusic(obj);
					setLayout(obj);
					setOrientation(root);
					setMedias(obj);
					MemoryConn.cleanCatalogue(this, medias, soundFile);

					// A "reset" value other than "0" (including a missing key) is saved back as
					// "0".
					if (!obj.optString("reset", "1").equals("0"))
					{
						obj.put("reset", "0");
						MemoryConn.saveData(this, "data.dat", obj);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Every path that does not return early reaches this reschedule; onPause, onStop,
			// onDestroy and the back key clear thread to end the loop.
			if (thread)
				handler.postDelayed(runnable, DELAY);
		});
	}

	@Override
	public void onPause()
	{
		Log.v("Dormerex." + TAG, "onPause");
		super.onPause();
		// The same pause and stop is repeated in onStop and onDestroy; each call clears thread and
		// pauses every player.
		stopMediaRunning();
	}

	@Override
	protected void onStop()
	{
		Log.v("Dormerex." + TAG, "onStop");
		super.onStop();
		stopMediaRunning();
	}

	@Override
	protected void onDestroy()
	{
		Log.v("Dormerex." + TAG, "onDestroy");
		super.onDestroy();
		stopMediaRunning();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back minimizes the app instead of finishing the activity and stops the loop;
			// onResume starts it again.
			StartActivity.minimizeApp(MainActivity.this);
			thread = false;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setMedia(boolean enforcedSet, int position, int from)
	{
		final Frame frame = frames.get(position);
		MediaItem media = mediaUsed.get(position);

		Log.v("Dormerex." + TAG, "Set media: " + position + " " + from + " " + enforcedSet + " " + media);

		if (frame == null)
			return;

		if (media == null)
		{
			if (showingLogo.contains(position))
				return;

			frame.getVideo().stopPlayback();
			frame.getLayVideo().setVisibility(View.INVISIBLE);

			frame.getImage().setVisibility(View.VISIBLE);
			frame.getImage().setImageBitmap(MemoryConn.getLogo(this));

			setBackgroundColor(frame, MemoryConn.getData(this, "data.dat", "background_app", "000000"));
			frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			frame.getImage().requestLayout();
			frame.hash = null;
			showingLogo.add(position);
			Log.v("Dormerex." + TAG, "No data. Set logo.");
			return;
		}
		else if (enforcedSet || showingLogo.contains(position) ||
				!frame.getImage().isShown() && !frame.getLayVideo().isShown() && !frame.getWeb().isShown() ||
				(media.type == 4 && !media.name.equals(frame.getWeb().getUrl())) ||
				(media.type == 6 && !media.fileHash.equals(frame.hash)))
		{
			Log.v("Dormerex." + TAG, "Actual media: " + media);
			// Files are resolved inside app storage, where the USB import copies them.
			File file = new File(getFilesDir().getAbsolutePath() + File.separator + media.file);
			showingLogo.remove(position);

			if (frame.getImage().isShown())
			{
				frame.getImage().setImageBitmap(null);
				frame.getImage().setVisibility(View.INVISIBLE);
			}
			if (frame.getVideo().isShown())
			{
				frame.getVideo().stopPlayback();
				frame.getLayVideo().setVisibility(View.INVISIBLE);
			}
			if (frame.getWeb().isShown())
				frame.getWeb().setVisibility(View.INVISIBLE);

			// Type 4 loads media.name as a URL and needs no local file. For other types a missing
			// file shows the logo and moves the position on, so a later pass tries the following
			// item instead of the same one.
			if (media.type != 4 && !file.exists())
			{
				frame.getImage().setImageBitmap(MemoryConn.getLogo(this));
				frame.getImage().setVisibility(View.VISIBLE);
				frame.hash = null;
				setBackgroundColor(frame, MemoryConn.getData(this, "data.dat", "background_app", "000000"));
				showingLogo.add(position);
				setNextMedia(false, position);
				Log.v("Dormerex." + TAG, "No data. Set logo.");
				return;
			}
			else
				Log.v("Dormerex." + TAG, "Set data " + media.type + " " + media.duration + " (" + file.getName() + ")");

			// Type 1 decodes the file into the image view, type 2 plays it as video, type 4 loads
			// a URL and type 6 loads index.php from the saved folder named media.name as HTML.
			// Types 4 and 6 reload only when the URL or frame.hash differs.
			switch (media.type)
			{
				case 1:
					frame.getImage().setVisibility(View.VISIBLE);
					frame.getImage().setImageBitmap(MemoryConn.decodeFile(file));
					break;
				case 2:
					frame.getVideo().setVideoPath(file.getAbsolutePath());
					frame.getVideo().start();
					frame.getLayVideo().setVisibility(View.VISIBLE);
					break;
				case 4:
					Log.v("Dormerex." + TAG, "TEST 4 " + media.name + " " + frame.getWeb().getUrl() + " " + media.name.equals(frame.getWeb().getUrl()));
					if (!media.name.equals(frame.getWeb().getUrl()))
					{
						frame.getWeb().clearHistory();
						Toast.makeText(this, "OLD: " + frame.getWeb().getUrl(), 1000).show();
						Toast.makeText(this, "NEW: " + media.name, 1000).show();
						frame.getWeb().loadUrl(media.name);
					}
					frame.getWeb().setVisibility(View.VISIBLE);
					break;
				case 6:
					Log.v("Dormerex." + TAG, "TEST 6 " + media.fileHash + " " + frame.hash + " " + media.fileHash.equals(frame.hash));
					if (!media.fileHash.equals(frame.hash))
					{
						frame.getWeb().clearHistory();
						frame.getWeb().loadData(MemoryConn.readSavedData(this, media.name + File.separator + "index.php"), "text/html", "UTF-8");
					}
					frame.getWeb().setVisibility(View.VISIBLE);
					break;
			}
			// Remembered so that a type 6 item is reloaded only when its content hash changes.
			frame.hash = media.fileHash;

			// The frame's earlier timer has stop called before a new one replaces it in the map.
			mRunnable nextM = mapRunnableNext.get(position);
			if (nextM != null)
			{
				nextM.stop();
			}

			// Videos advance from the completion listener set in setVideoListener; every other
			// type advances when this timer fires after media.duration.
			if (media.type != 2)
			{
				mapRunnableNext.put(position, nextM = new mRunnable(position, media.duration)
				{
					@Override
					public void run()
					{
						try
						{
							// The timer clears the request flag, advances the position, and
							// redraws on the UI thread. The redraw is forced only when the new
							// item differs from the one that was showing. When it is the same
							// item, setMedia adds no new timer, and the frame keeps its content
							// until a later call changes it.
							if (!running())
								return;

							requesting.remove(position);
							final MediaItem m = mediaUsed.get(position);
							setNextMedia(false, position);

							runOnUiThread(() ->
							{
								try
								{
									MediaItem mt = mediaUsed.get(position);
									setMedia(mt != null && !mt.equals(m), position, 0);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

				handler.postDelayed(nextM, nextM.delayed);
			}
		}

		frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		// Each item carries its own background color; the logo branches use background_app from
		// the saved configuration.
		setBackgroundColor(frame, media.background);
	}

	/**
	 * Compares canonical paths with a trailing separator, so "../x" escapes are caught and a
	 * sibling such as /data/files2/a is not counted as inside /data/files. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			return file.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void setOrientation(final View v)
	{
		// A no-op until the first layout pass after onResume has set ready.
		if (!ready)
			return;

		StartActivity.setOrientation(v);
	}

	/**
	 * Expects hex digits without '#', for example "FF0000". Anything Color.parseColor rejects
	 * falls back to black.
	 */
	private void setBackgroundColor(View v, String hexColor)
	{
		try
		{
			v.setBackgroundColor(Color.parseColor("#" + hexColor));
		}
		catch (Exception e)
		{
			v.setBackgroundColor(Color.parseColor("#000000"));
		}
	}

	/**
	 * Updates mediaPositions and mediaUsed for one position. With actual true, the current item is
	 * kept if it is still active and inside its projection hours; otherwise, and always with
	 * actual false, the list is searched circularly for the next usable item. If none is usable,
	 * both entries are removed so setMedia shows the logo.
	 */
	private void setNextMedia(boolean actual, int position)
	{
		List<MediaItem> mediaList = medias.get(position);
		Integer mPos = mediaPositions.get(position);
		Log.v("Dormerex." + TAG, "setNextMedia: " + actual + " " + position + " " + mediaList);

		if (mediaList == null || mediaList.isEmpty())
		{
			mediaPositions.remove(position);
			mediaUsed.remove(position);
			return;
		}

		MediaItem newMedia = null;
		if (actual && mPos != null && mPos >= 0 && mPos < mediaList.size())
		{
			MediaItem mO = mediaList.get(mPos);
			if (mO != null && mO.active && project(mO))
			{
				mediaPositions.put(position, mPos);
				mediaUsed.put(position, mO);
				return;
			}
		}

		int mPos2;
		if (mPos == null) mPos = 0;
		if (actual)
		{
			// The search starts at mPos and ends at mPos2. Example with 3 items: current 1 and
			// actual false gives start 2 and end 1, so 2, 0, 1 are checked. actual true gives
			// start 1 and end 0, so 1, 2, 0 are checked. With no current position and actual true,
			// the end wraps to 2, so 0, 1, 2 are checked.
			mPos2 = mPos - 1;
		}
		else
		{
			mPos2 = mPos;
			mPos = mPos + 1;
		}

		if (mPos2 < 0 || mPos2 >= mediaList.size())
			mPos2 = mediaList.size() - 1;
		if (mPos >= mediaList.size())
			mPos = 0;

		while (mPos != mPos2)
		{
			MediaItem mTmp = mediaList.get(mPos);
			if (mTmp.active && project(mTmp))
			{
				newMedia = mTmp;
				break;
			}

			mPos = mPos + 1;
			if (mPos >= mediaList.size())
				mPos = 0;
		}

		// The loop stops before checking the end index, so that last candidate is checked here.
		if (mPos == mPos2)
		{
			MediaItem mTmp = mediaList.get(mPos);
			if (mTmp.active && project(mTmp))
				newMedia = mTmp;
		}

		Log.v("Dormerex." + TAG, "New media: " + position + " " + mPos + " " + newMedia);
		if (newMedia != null)
		{
			mediaPositions.put(position, mPos);
			mediaUsed.put(position, newMedia);
		}
		else
		{
			mediaPositions.remove(position);
			mediaUsed.remove(position);
		}
	}

	/**
	 * Returns a copy of a playlist item whose duration comes from a scheduled request for this
	 * position, or null. Dated requests whose time lies between now and now plus delay seconds are
	 * checked first, then weekday requests whose start time was at most delay seconds ago. Marks
	 * saved in requested.dat keep each request from firing twice.
	 */
	private MediaItem getRequestedMedia(JSONObject source, int position, int delay)
	{
		if (source == null)
			return null;

		JSONObject dataRequested = MemoryConn.getData(this, "requested.dat");
		JSONArray arrRealised = MemoryConn.getDataArray(this, "requested_realised.dat");

		if (dataRequested == null)
			dataRequested = new JSONObject();

		try
		{
			Calendar now = GregorianCalendar.getInstance(), nowPlus = GregorianCalendar.getInstance();
			JSONObject weekdays = source.getJSONObject("weekdays"), dates = source.getJSONObject("dates");
			Iterator<String> keys = dates.keys();

			nowPlus.add(Calendar.SECOND, delay);

			// keyW uses Calendar's DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. nowHour is
			// fractional, so 14:30 gives 14.5.
			String today = FORMAT_DATE.format(now.getTime()), keyW = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
			double nowHour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60d;

			while (keys.hasNext())
			{
				String date = keys.next();

				Date dR = FORMAT.parse(date);
				// Example: with delay 120 and now 10:00:00, a request at 10:01:30 matches, but one
				// at 09:59:59 or 10:02:01 does not.
				if (dR != null && !dR.before(now.getTime()) && !dR.after(nowPlus.getTime()))
				{
					JSONObject sRequest = dates.getJSONObject(date);
					// The per-file entry stores the last dated request key under "exceptions", so
					// the same date key is not played again on later ticks within its window.
					JSONObject dateReq = MemoryConn.computeIfAbsent(dataRequested, sRequest.optString("media_file"), new JSONObject());

					if (!dateReq.optString("exceptions", "").equals(date) && sRequest.optInt("position") == position)
					{
						MediaItem mSource = MemoryConn.getItemByFile(medias, sRequest.optString("media_file"));
						if (mSource != null)
						{
							MediaItem m = new MediaItem(mSource);
							m.duration = sRequest.optInt("duration");

							dateReq.put("exceptions", date);
							MemoryConn.saveData(this, "requested.dat", dataRequested);
							// Dated requests are also appended to requested_realised.dat with type
							// "date"; weekday requests are not.
							MemoryConn.saveData(this, "requested_realised.dat", arrRealised.put(sRequest.put("type", "date")));

							return m;
						}
					}
				}
			}

			JSONArray arrD = weekdays.optJSONArray(keyW);
			if (arrD == null)
				return null;

			for (int i = 0; i < arrD.length(); ++i)
			{
				JSONObject sRequest = arrD.getJSONObject(i);
				// "start" is "HH:mm". Example: 08:30 gives 8.5, and with delay 120 the window is
				// 8.5 to about 8.533. Minutes only, so the match lasts through whole minutes.
				String[] hourDelay = sRequest.getString("start").split(":");
				String date = today + " " + sRequest.getString("start");

				double startHour = Integer.parseInt(hourDelay[0]) + Integer.parseInt(hourDelay[1]) / 60d;
				if (nowHour < startHour || nowHour > startHour + delay / 3600d)
					continue;

				if (sRequest.optInt("position") == position)
				{
					// Weekday marks are stored per file and per weekday as today's date plus the
					// start time, so each slot fires at most once a day.
					JSONObject weekRequest = MemoryConn.computeIfAbsent(MemoryConn.computeIfAbsent(dataRequested, sRequest.optString("media_file"), new JSONObject()), "weekdays", new JSONObject());
					if (!weekRequest.optString(keyW, "").equals(date))
					{
						MediaItem mSource = MemoryConn.getItemByFile(medias, sRequest.optString("media_file"));
						if (mSource != null)
						{
							MediaItem m = new MediaItem(mSource);
							m.duration = sRequest.optInt("duration");

							weekRequest.put(keyW, date);
							MemoryConn.saveData(this, "requested.dat", dataRequested);

							return m;
						}
					}
				}
			}
		}
		catch (JSONException | ParseException e)
		{
			e.printStackTrace();
			return null;
		}

		return null;
	}

	/**
	 * Decides whether an item may be shown now. A date exception for today takes precedence over
	 * the weekday schedule. No schedule, or a null item, means always allowed. Otherwise the
	 * current fractional hour must fall within one of the inclusive [start, end] hour ranges.
	 */
	private boolean project(MediaItem item)
	{
		if (item == null)
			return true;

		Calendar now = GregorianCalendar.getInstance();
		double nowHour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60d;

		double[][] projectDate = item.getProjectionException(FORMAT_DATE.format(now.getTime()));
		if (projectDate == null)
			projectDate = item.getProjectionWeekday(now.get(Calendar.DAY_OF_WEEK));

		Log.v("Dormerex." + TAG, "Project: " + item.name + " " + Arrays.deepToString(projectDate));
		if (projectDate == null)
			return true;

		for (double[] time : projectDate)
		{
			if (nowHour >= time[0] && nowHour <= time[1])
				return true;
		}

		Log.v("Dormerex." + TAG, "Project? NO!");
		return false;
	}

	/**
	 * Attaches the per-position video callbacks; setLayout calls this once for each newly built
	 * frame.
	 */
	private void setVideoListener(FastVideoView video, int position)
	{
		video.setOnPreparedListener(mp ->
		{
			if (mp == null)
				return;

			mps.put(position, mp);

			mp.setLooping(false);
			// Video sound plays only in the frame at sound_position, and only while no background
			// sound is playing.
			if ((soundPlayer != null && soundPlayer.isPlaying()) || position != soundPosition)
				mp.setVolume(0f, 0f);
			else
				mp.setVolume(1f, 1f);
		});

		video.setOnCompletionListener(mp ->
		{
			// Forgets the finished player and any request state, then forces the next item onto
			// the frame.
			mps.remove(position);
			requesting.remove(position);
			setNextMedia(false, position);
			setMedia(true, position, 1);
		});

		video.setOnErrorListener((mp, what, extra) ->
		{
			Frame frame = frames.get(position);
			if (frame == null)
				return true;

			frame.getLayVideo().setVisibility(View.INVISIBLE);

			// Removes the failing item from the playlist at the current index, so it is not chosen
			// again until the next setLayout reloads the lists, then forces the next item.
			// Returning true tells MediaPlayer the error is handled.
			List<MediaItem> mList = medias.computeIfAbsent(position, i -> new ArrayList<>());
			Integer mPos = mediaPositions.get(position);
			if (mPos != null && mPos < mList.size())
				mList.remove(mPos.intValue());

			setNextMedia(false, position);
			setMedia(true, position, 2);

			return true;
		});
	}

	/**
	 * Builds frames when the layout number changes, then reloads every position's playlist from
	 * the configuration's "medias". Layouts: 1 one frame; 2 two stacked; 3 two side by side; 4 one
	 * on top over two; 5 two on top over one; 6 one left beside two stacked; 7 two stacked beside
	 * one right; 8 a 2x2 grid. Positions run from 0 to 3.
	 */
	public void setLayout(JSONObject data)
	{
		int new_layout = data.optInt("layout", -1);
		soundPosition = data.optInt("sound_position", -1);

		if (new_layout != layout)
		{
			frames.clear();
			root.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null)
			{
				layout = data.optInt("layout");
				switch (data.optInt("layout"))
				{
					case 1:
					{
						View v = createFrame(inflater, root, 0);
						v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						break;
					}
					case 2:
					{
						root.setOrientation(LinearLayout.VERTICAL);
						View v1 = createFrame(inflater, root, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						View v2 = createFrame(inflater, root, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						break;
					}
					case 3:
					{
						root.setOrientation(LinearLayout.HORIZONTAL);
						View v1 = createFrame(inflater, root, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						View v2 = createFrame(inflater, root, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						break;
					}
					case 4:
					{
						root.setOrientation(LinearLayout.VERTICAL);
						View v1 = createFrame(inflater, root, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

						LinearLayout layH = createSublayout(root, false);
						View v2 = createFrame(inflater, layH, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						View v3 = createFrame(inflater, layH, 2);
						v3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						break;
					}
					case 5:
					{
						root.setOrientation(LinearLayout.VERTICAL);

						LinearLayout layH = createSublayout(root, false);
						View v1 = createFrame(inflater, layH, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						View v2 = createFrame(inflater, layH, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

						View v3 = createFrame(inflater, root, 2);
						v3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

						break;
					}
					case 6:
					{
						root.setOrientation(LinearLayout.HORIZONTAL);
						View v1 = createFrame(inflater, root, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

						LinearLayout layV = createSublayout(root, true);
						View v2 = createFrame(inflater, layV, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						View v3 = createFrame(inflater, layV, 2);
						v3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						break;
					}
					case 7:
					{
						root.setOrientation(LinearLayout.HORIZONTAL);

						LinearLayout layV = createSublayout(root, true);
						View v1 = createFrame(inflater, layV, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						View v2 = createFrame(inflater, layV, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

						View v3 = createFrame(inflater, root, 2);
						v3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						break;
					}
					case 8:
					{
						root.setOrientation(LinearLayout.VERTICAL);

						LinearLayout layH1 = createSublayout(root, false);
						View v1 = createFrame(inflater, layH1, 0);
						v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						View v2 = createFrame(inflater, layH1, 1);
						v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

						LinearLayout layH2 = createSublayout(root, false);
						View v3 = createFrame(inflater, layH2, 2);
						v3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						View v4 = createFrame(inflater, layH2, 3);
						v4.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						break;
					}
				}
			}

			// A new layout drops all playlists, shown items and players. mediaPositions is kept,
			// so setNextMedia later checks those indexes against the new lists before using them.
			medias.clear();
			mediaUsed.clear();
			mps.clear();
			frames.forEach((i, f) -> setVideoListener(f.getVideo(), i));

			layout = new_layout;
		}
		else
		{
			// With the same layout the lists are emptied in place but positions are kept, so
			// playback can go on from the same index after the reload.
			medias.values().forEach(List::clear);
		}

		JSONArray array = data.optJSONArray("medias");
		if (array != null)
		{
			for (int i = 0; i < array.length(); ++i)
			{
				MediaItem item = new MediaItem(array.optJSONObject(i));
				// Items are grouped by their own position field, so an item for a position with no
				// frame gets a list that setMedias visits while setMedia returns at once.
				medias.computeIfAbsent(item.position, p -> new ArrayList<>()).add(item);
			}
		}

		// An empty list for each frame without items makes setMedias visit it, so setNextMedia
		// clears it and setMedia shows the logo.
		frames.forEach((i, f) ->
		{
			if (!medias.containsKey(i))
				medias.put(i, new ArrayList<>());
		});

		// Reapplies the volume rule to players that are still alive. A player that throws is
		// dropped from mps.
		Iterator<Map.Entry<Integer, MediaPlayer>> mIt = mps.entrySet().iterator();
		while (mIt.hasNext())
		{
			Map.Entry<Integer, MediaPlayer> m = mIt.next();
			try
			{
				if ((soundPlayer != null && soundPlayer.isPlaying()) || m.getKey() != soundPosition)
					m.getValue().setVolume(0f, 0f);
				else
					m.getValue().setVolume(1f, 1f);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mIt.remove();
			}
		}
	}

	private Frame createFrame(LayoutInflater inflater, ViewGroup root, int position)
	{
		// Inflated with attachToRoot false so the caller can set weighted layout params after
		// addView.
		Frame ret = (Frame) inflater.inflate(R.layout.layout_frame, root, false);
		ret.setView(webController, ret.findViewById(R.id.image), ret.findViewById(R.id.layVideo), ret.findViewById(R.id.video), ret.findViewById(R.id.web));
		frames.put(position, ret);
		root.addView(ret);

		return ret;
	}

	/**
	 * Adds a LinearLayout sized with weight 1 along the parent's axis: a horizontal row takes
	 * height 0 inside a vertical parent, and a vertical column takes width 0 inside a horizontal
	 * parent.
	 */
	private LinearLayout createSublayout(ViewGroup root, boolean vertical)
	{
		LinearLayout sub = new LinearLayout(this);
		if (!vertical)
			sub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		else
			sub.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		sub.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		root.addView(sub);
		return sub;
	}

	/**
	 * Keyed on media_file_hash: the same hash leaves the current loop playing, a new one restarts
	 * with the new file, and a missing "sound" stops it. When the player can't be created the hash
	 * is cleared, so the next refresh tries again.
	 */
	private void playMusic(JSONObject data)
	{
		if (data == null || data.isNull("sound"))
		{
			soundFile = soundHash = null;
			stopPlayingMusic();
			return;
		}

		JSONObject sObj = data.optJSONObject("sound");
		String newHash = sObj.optString("media_file_hash", "");

		if (newHash.equals(soundHash))
			return;

		stopPlayingMusic();
		soundFile = sObj.optString("media_file");
		soundHash = newHash;

		try
		{
			soundPlayer = MediaPlayer.create(this, Uri.parse(getFilesDir().getAbsolutePath() + File.separator + soundFile));

			if (soundPlayer != null)
			{
				soundPlayer.setLooping(true);
				soundPlayer.start();
			}
			else
				soundHash = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			soundHash = null;
		}
	}

	/**
	 * Players are only paused and stay in mps, so onResume can resume them. The background sound
	 * is stopped and released, and playMusic starts it again on the next refresh.
	 */
	private void stopMediaRunning()
	{
		thread = false;
		mps.values().forEach(mp ->
		{
			try
			{
				if (mp != null && mp.isPlaying())
					mp.pause();
			}
			catch (Exception ignore)
			{
			}
		});

		stopPlayingMusic();
	}

	private void stopPlayingMusic()
	{
		if (soundPlayer != null)
		{
			if (soundPlayer.isPlaying())
			{
				soundPlayer.stop();
			}
			soundPlayer.release();
			soundPlayer = null;
		}
		// Clearing the hash makes the next playMusic call start the sound even if the
		// configuration is unchanged.
		soundHash = soundFile = null;
	}

	/**
	 * Picks and shows the item for each position. With a configuration it first checks scheduled
	 * requests (request_max_delay seconds, default 120), and a hit is shown forced and guarded by
	 * requesting. Otherwise the current item is kept if still valid or the next one is chosen, and
	 * the frame is redrawn by force only if the chosen item differs from the one before.
	 */
	private void setMedias(JSONObject data)
	{
		medias.forEach((position, src) ->
		{
			Log.v("Dormerex." + TAG, "Medias: " + position + " " + src);
			if (requesting.contains(position))
				return;

			if (data != null)
			{
				MediaItem mediaR = getRequestedMedia(data.optJSONObject("requests"), position, data.optInt("request_max_delay", 120));
				Log.v("Dormerex." + TAG, "Request? result: " + mediaR);

				if (mediaR != null)
				{
					mediaUsed.put(position, mediaR);
					setMedia(true, position, 3);
					requesting.add(position);
					return;
				}
			}

			MediaItem mAc = mediaUsed.get(position);
			setNextMedia(true, position);

			Integer mPos = mediaPositions.get(position);
			MediaItem mNew = null;
			if (mPos != null && mPos < src.size())
				mNew = src.get(mPos);

			Log.v("Dormerex." + TAG, "Set media: " + mNew + " " + mAc);
			setMedia(!(mNew == null || mNew.equals(mAc)), position, 4);
		});
	}
}
