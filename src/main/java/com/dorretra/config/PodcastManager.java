/*
 * Gathers podcast-app helpers in one lazily created singleton. They read and seed key/value rows
 * in a PROPERTY table, keep a weekly list of titles per category in RADIOLIST, and build and clean
 * download file names. They also format durations, dates and sizes, and do small bitmap, toast and
 * animation jobs. Database methods take an open SQLiteDatabase from the caller, except
 * getPropertyValue, which gets one through DatabaseManager. initProperties seeds the defaults that
 * later property reads expect, and it creates the PROPERTY table itself if its first query fails.
 * Player, feed URL, titles, ads and channel maps live in static fields behind instance accessors,
 * so all callers share one copy.
 */
package com.dorretra.config;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorretra.R;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.TimeUtils;
import com.dorretra.model.AppListItem;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MusicItem;
import com.dorretra.model.RadioItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

@SuppressLint({ "UseValueOf", "DefaultLocale" })
public class PodcastManager {
	// Lazily created by getInstance; every helper call in this class goes through this single
	// object.
	private static PodcastManager instance;
	// Static pool of ad items; addAds appends to it without removing duplicates, and getRandomAd
	// draws from it uniformly.
	private static ArrayList<AppListItem> adList = new ArrayList<AppListItem>();
	public static String baseUrl = "http://stats-host.example/";
	public static String statisticPath = "/statistic/searchRackingAtRealTime.do";
	public static String continuePlayKey = "continuePlay";
	public static String noneValue = "none";
	public static String upValue = "up";
	public static String downValue = "down";
	public static String upFileValue = "upfile";
	public static String downFileValue = "downfile";
	public static String countryNameKey = "countryName";
	public static String cityNameKey = "cityName";
	// Static, so setLimit on the singleton changes the value that every caller of getLimit sees.
	private static int limit = 5;

	// The getters below return these live static collections, not copies, so anything a caller
	// adds or removes is seen by every other caller.
	private static List<DownloadInfo> channels = new ArrayList<DownloadInfo>();
	private static Map<String, DownloadInfo> channelMap = new HashMap<String, DownloadInfo>();
	private static Map<String, DownloadInfo> categoryMap = new HashMap<String, DownloadInfo>();
	
	// Playback and download state stored statically and exposed through instance setters and
	// getters; it stays the same for every caller of getInstance.
	private static String lastTitle = "";
	private static String downloadedTitle = "";
	private static String currentFeedUrl = "";
	private static RadioItem player = null;
	private static boolean ready = false;
	
	public String itunesBaseUrl = "https://itunes.apple.com/";
	public String topPodcastsPath = "/rss/toppodcasts/limit=200/explicit=true/xml";
	public String genre1301Path = "/rss/toppodcasts/limit=200/genre=1301/explicit=true/xml";
	public String genre1321Path = "/rss/toppodcasts/limit=200/genre=1321/explicit=true/xml";
	public String genre1303Path = "/rss/toppodcasts/limit=200/genre=1303/explicit=true/xml";
	public String genre1304Path = "/rss/toppodcasts/limit=200/genre=1304/explicit=true/xml";
	public String genre1323Path = "/rss/toppodcasts/limit=200/genre=1323/explicit=true/xml";
	public String genre1325Path = "/rss/toppodcasts/limit=200/genre=1325/explicit=true/xml";
	public String genre1307Path = "/rss/toppodcasts/limit=200/genre=1307/explicit=true/xml";
	public String genre1305Path = "/rss/toppodcasts/limit=200/genre=1305/explicit=true/xml";
	public String genre1310Path = "/rss/toppodcasts/limit=200/genre=1310/explicit=true/xml";
	public String genre1311Path = "/rss/toppodcasts/limit=200/genre=1311/explicit=true/xml";
	public String genre1314Path = "/rss/toppodcasts/limit=200/genre=1314/explicit=true/xml";
	public String genre1315Path = "/rss/toppodcasts/limit=200/genre=1315/explicit=true/xml";
	public String genre1324Path = "/rss/toppodcasts/limit=200/genre=1324/explicit=true/xml";
	public String genre1316Path = "/rss/toppodcasts/limit=200/genre=1316/explicit=true/xml";
	public String genre1309Path = "/rss/toppodcasts/limit=200/genre=1309/explicit=true/xml";
	public String genre1318Path = "/rss/toppodcasts/limit=200/genre=1318/explicit=true/xml";
	public ImageLoader imageLoader = ImageLoader.getInstance();
	// Shows the same placeholder drawable while an image loads, when its URI is empty and when
	// loading fails; images are stretched to the target size exactly and cached in memory and on
	// disc.
	public DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
										 .showImageOnLoading(R.drawable.rss_podcasta)
										 .showImageForEmptyUri(R.drawable.rss_podcasta)
										 .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
										 .showImageOnFail(R.drawable.rss_podcasta)
										 .cacheInMemory().cacheOnDisc().build();
	
	public boolean enabled = false;
	private int iconResId = 0;
	public HashMap<String, Integer> timeMap = null;
	// Scratch state for formatTime; each call overwrites these fields, so overlapping calls from
	// different threads would share them.
	private String hoursText = "00";
	private String minutesText = "00";
	private String secondsText = "00";
	private String timeSeparator = ":";
	private int hours = 0;
	private int minutes = 0;
	private int seconds = 0;
	private int totalSeconds = 0;	
	
	// Cached by getCountryCode after the first lookup, so later changes to the stored property are
	// not picked up by this instance.
	private String countryCode = null;
	
	private PodcastManager(){};
	// Divides by 1024 at most twice and truncates at each step, then inserts commas every three
	// digits from the right. Example: 1,572,864,000 bytes becomes 1,536,000 KB, then 1500 MB, and
	// the loop turns "1500" into "1,500MB". Values under 1024 get no suffix.
	private String formatSize(long input) {
		String suffix = null;
		if (input >= 1024) {
			suffix = "KB";
			input /= 1024;
			if (input >= 1024) {
				suffix = "MB";
				input /= 1024;
			}
		}
		StringBuilder stringbuilder = new StringBuilder(Long.toString(input));
		for(int i = stringbuilder.length() - 3; i > 0; i -= 3) {
			stringbuilder.insert(i, ',');
		}
		if (suffix != null)
			stringbuilder.append(suffix);
		return stringbuilder.toString();
	}	
	
	// Synchronized so that two threads calling at once cannot each create their own instance.
	public static synchronized PodcastManager getInstance() {
		if(instance == null) {
			instance = new PodcastManager();
		}
		return instance;
	}
	
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (TextUtils.isEmpty(type)) {
				// No browsers match for mime type,
				// lets do our own mapping
				type = "video/*";
			}
		}
		return type;
	}
	
	// Expects exactly "H:M:S". Example: "01:02:03" gives 3,600,000 + 120,000 + 3,000 = 3,723,000
	// ms. With fewer than three tokens or a non-number, the exception is swallowed before milis is
	// assigned, so the result is 0.
	private long parseDurationMillis(String durationTime) {
		long milis = 0;
		try {
			StringTokenizer token = new StringTokenizer(durationTime, ":");
			long hours = Long.valueOf(token.nextToken()) * 60 * 60 * 1000;
			long minutes = Long.valueOf(token.nextToken()) * 60 * 1000;
			long seconds = Long.valueOf(token.nextToken()) * 1000;
			milis = hours + minutes + seconds;
		} catch(Exception e) {
		}
		return milis;
	}
	
	// Scales by densityDpi / 160, with 160 dpi as the baseline. Example: at 480 dpi, 10 dp gives
	// 30 px. The result is left as a float, unlike the int overload below.
	public float dpToPx(float dp, Context context){
	  return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	// Draws an opaque rounded rectangle with a 12 px radius as a mask, then draws the source with
	// SRC_IN so that only its pixels inside the mask are kept. The corners stay transparent
	// because the canvas is first cleared to ARGB 0. Returns null for null input or for any
	// failure while drawing.
	public Bitmap makeRoundedCorners(Bitmap bitmap) {
		Bitmap output = null;
		if (bitmap == null) {
			return output;
		}
        try {        
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	
			Canvas canvas = new Canvas(output);
	
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = 12;
	
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch(Exception e) {
        	e.printStackTrace();
        	output = null;
        }
		return output;
	}
	
	public String getCurrentFeedUrl() {
		return currentFeedUrl;
	}		
	
	/**
	 * Returns the free and the total space of the media directory as text
	 * @param context
	 * @return Free space and total space, separated by " / "
	 */
	public String getStorageInfo(Context context) {
		// Block size times free and total block counts gives the byte sizes that formatSize turns
		// into text such as "1,500MB / 3,000MB".
		StatFs stat = new StatFs(AppSettings.getInstance(context).getSetting("media_dir") + "/");
		long oneBlock = stat.getBlockSize();
		long availBlocks = stat.getFreeBlocks();
		long availSize = availBlocks * oneBlock;
		long totalSize = oneBlock * stat.getBlockCount();
		return PodcastManager.getInstance().formatSize(availSize) + " / " + PodcastManager.getInstance().formatSize(totalSize);
	}
	
	// Opens the database through DatabaseManager, so unlike most methods here it needs only a
	// Context; a missing property comes back as "??".
	public String getPropertyValue(Context context, String propertyName) {
		return queryPropertyValue(DatabaseManager.getDatabase(context), propertyName);
	}		
	
	// totalTime holds one percent of the duration in ms, so timer / totalTime is the stored
	// position in percent. Example: "00:10:00" gives 600,000 ms, so 6,000 per percent, and a timer
	// of 300,000 yields "50%". A timer of 0 counts as 100% only when playCompleted is "Y". Any
	// parse or arithmetic exception leaves 0%.
	public String getPlayedPercent(SQLiteDatabase db, String podTitle, String fileName, String duration, String playCompleted) {
		int percent = 0;
		int totalTime = (int)(parseDurationMillis(duration) / 100); // one percent of the duration in ms
		Cursor cursor = db.rawQuery("select timer from TIMER where filetitle = ? and  podtitle = ?",
				new String[] { String.valueOf(fileName), String.valueOf(podTitle) });
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			String timerString = cursor.getString(0);
			try {
				int timer = Integer.valueOf(timerString);
				if(timer == 0 && playCompleted.equals("Y")) {
					percent = 100;
				} else {
					percent = timer / totalTime;
				}
			} catch(Exception e) {					
			}
		}		
		return percent + "%";
	}
	
	// Cleans the podcast title first, then cuts it to its first 148 characters if it is longer
	// than 150. Titles of 149 or 150 characters are kept whole.
	public String buildFileName(String podDay, String podTitle, String fileTitle) {
		String truncateName = sanitizeFileName(podTitle);
		if(truncateName.length() > 150) {
			truncateName = truncateName.substring(0, 148);
		}
		
		return podDay + "_" + truncateName + "_" + fileTitle;
	}
	
	// Tries candidates in order: "day_pod_file", then "pod_file", then day, pod and defaultTitle
	// joined without an underscore, taking the first one of at most 120 characters. If none fits,
	// it chooses between fileTitle, podDay + fileTitle and podTitle + defaultTitle depending on
	// those lengths.
	public String buildLimitedFileName(String podDay, String podTitle, String fileTitle, String defaultTitle) {
		String truncateName = null;
		final int MAX_LENGTH = 120;
		String fileDetailName = podDay + "_" + podTitle + "_" + fileTitle;
		if(fileDetailName.length() <= MAX_LENGTH) {
			truncateName = fileDetailName;
		} else {
			String podTitleAndFileTitle = podTitle + "_" + fileTitle;
			if(podTitleAndFileTitle.length() <= MAX_LENGTH) {
				truncateName = podTitleAndFileTitle;
			} else {
				String dayAndPodTitle = podDay + "_" + podTitle + defaultTitle;
				if(dayAndPodTitle.length() <= MAX_LENGTH) {
					truncateName = dayAndPodTitle;
					
				} else {
					String podTitleAndDefault = podTitle + defaultTitle;
					if(podTitleAndDefault.length() <= MAX_LENGTH) {
						String dayAndFileTitle = podDay + fileTitle;
						if(dayAndFileTitle.length() <= MAX_LENGTH) {
							truncateName = fileTitle;
						} else {
							truncateName = dayAndFileTitle;
						}
					} else {
						truncateName = podTitleAndDefault;
					}
				}
			}			
		}
		return truncateName;
	}
	
	// Parses the input as an English RFC 822 style date. It then formats it again in a pattern for
	// Korean, Japanese, Chinese or Taiwanese locales, matched by the exact Locale string. Any
	// other locale reuses the input pattern with localized day and month names. If parsing fails,
	// the parsed Date is null and formatting it throws, so the original string is returned.
	public String formatPubDate(String pubDate, Locale locale) {
		try {
			String myFormatString = "EEE, dd MMM yyyy HH:mm:ss Z";
			if (locale.toString().equals(Locale.KOREA.toString())) {
				myFormatString = "yyyy년MM월dd일 EEE a hh시mm분";
			} else if (locale.toString().equals(Locale.JAPAN.toString())) {
				myFormatString = "yyyy年MM月dd日 EEE a hh時mm分";
			} else if (locale.toString().equals(Locale.CHINA.toString())) {
				myFormatString = "yyyy年MM月dd日 EEE a hh時mm分";
			} else if (locale.toString().equals(Locale.TAIWAN.toString())) {
				myFormatString = "yyyy年MM月dd日 EEE a hh時mm分";
			}
			SimpleDateFormat spf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			Date newDate = spf.parse(pubDate, new ParsePosition(0));
			spf = new SimpleDateFormat(myFormatString, locale);
			pubDate = spf.format(newDate);
		} catch (Exception e) {
		}
		return pubDate;
	}
	
	// Assigns the static field through this, so the value applies to every caller.
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void showToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}
	
	// Uses the application context so the toast does not keep a reference to the calling Activity;
	// it is placed at the top centre, 200 px down.
	public void showToast(Context context, int resId, int duration) {
		Toast toast = Toast.makeText(context.getApplicationContext(), context.getResources().getString(resId), duration);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
		toast.show();
	}
	
	// Inserts each default row only if its name is not yet present, so running this again never
	// overwrites values the user has changed. If the PROPERTY table does not exist, the first
	// query throws SQLiteException; the catch creates the table and runs this method again. If
	// creating the table fails too, that exception leaves the method.
	public void initProperties(SQLiteDatabase db) {
		try {
			Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='outter_player'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "outter_player");
				cv.put("VALUE_PROPERTY", "no");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='CONTINUE_TITLE'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", continuePlayKey);
				cv.put("VALUE_PROPERTY", noneValue);
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='prechecker'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "prechecker");
				cv.put("VALUE_PROPERTY", "yes");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='autoDownload'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "autoDownload");
				cv.put("VALUE_PROPERTY", "no");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='autoDownload_cnt'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "autoDownload_cnt");
				cv.put("VALUE_PROPERTY", "1");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='fixedversion'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "fixedversion");
				cv.put("VALUE_PROPERTY", "0");
				db.insert("PROPERTY", null, cv);
			}
			cursor.close();
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='versionday'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "versionday");
				// Seeded with today's date as yyyyMMdd through getDateString(0).
				cv.put("VALUE_PROPERTY", PodcastManager.getInstance().getDateString(0));
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='downloadonlyinwifi'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "downloadonlyinwifi");
				cv.put("VALUE_PROPERTY", "no");
				db.insert("PROPERTY", null, cv);	
			}			
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='prechecker_sound'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "prechecker_sound");
				cv.put("VALUE_PROPERTY", "no");
				db.insert("PROPERTY", null, cv);	
			}			
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='prechecker_vibr'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "prechecker_vibr");
				cv.put("VALUE_PROPERTY", "no");
				db.insert("PROPERTY", null, cv);	
			}			
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='last_date'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "last_date");
				// Seeded 30 days ahead of today, in the same yyyyMMdd form.
				cv.put("VALUE_PROPERTY", PodcastManager.getInstance().getDateString(30));
				db.insert("PROPERTY", null, cv);	
			}			
			cursor.close();
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='year_week'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "year_week");
				cv.put("VALUE_PROPERTY", "-1");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();	
			
			cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='play_speed'", null);
			if(cursor.getCount() < 1) {
				ContentValues cv = new ContentValues();
				cv.put("NAME_PROPERTY", "play_speed");
				cv.put("VALUE_PROPERTY", "1x");
				db.insert("PROPERTY", null, cv);	
			}
			cursor.close();
			
		} catch(SQLiteException e) {
			db.execSQL("CREATE TABLE PROPERTY (NAME_PROPERTY TEXT, VALUE_PROPERTY TEXT);");
			initProperties(db);
		}
	}
	
	// Seeds both country properties with the same value, but only when each is missing; an
	// existing value is left as it is.
	public void initCountryCodes(SQLiteDatabase db, String country) {
		Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='contry_code'", null);
		if(cursor.getCount() < 1) {
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", "contry_code");
			cv.put("VALUE_PROPERTY",  country);
			db.insert("PROPERTY", null, cv);	
		}
		cursor.close();
		cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='list_contry_code'", null);
		if(cursor.getCount() < 1) {
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", "list_contry_code");
			cv.put("VALUE_PROPERTY",  country);
			db.insert("PROPERTY", null, cv);	
		}
		cursor.close();
	}
	
	// Looks up the property first: an existing row is updated only when the value differs, and a
	// missing row is inserted.
	public void saveProperty(SQLiteDatabase db, String propertyName, String propertyValue) {
		Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = ?",
				new String[] { String.valueOf(propertyName) });
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			String oldValue = cursor.getString(0);
			if(!oldValue.equals(propertyValue)) {
				db.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = ? where NAME_PROPERTY = ?",
						new Object[] { String.valueOf(propertyValue), String.valueOf(propertyName) });
			}
			if(cursor != null) {
				cursor.close();
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", propertyName);
			cv.put("VALUE_PROPERTY", propertyValue);
			db.insert("PROPERTY", null, cv);	
		}		
	}
	// Inserts every title under the given category in one transaction. If any insert throws,
	// setTransactionSuccessful is never reached, so endTransaction in finally rolls back the whole
	// batch. SQLiteDatabase.insert reports an ordinary failure by returning -1 rather than
	// throwing, so such a row is just absent.
	public void insertRadioList(SQLiteDatabase db, ArrayList<String> rackingList, String category) {
		try {
			int listCount = rackingList.size();
			db.beginTransaction();
			for(int i = 0; listCount > i; i++) {
				ContentValues cv = new ContentValues();
				cv.put("podtitle", rackingList.get(i));
				cv.put("category", category);
				db.insert("RADIOLIST", null, cv);
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	// Does nothing for a null bitmap. An existing file is overwritten, because FileOutputStream
	// truncates it. The quality value 100 has no effect for PNG, which is lossless.
	public void saveBitmap(Bitmap myBitmap, String filePath) {
		File file = new File(filePath);
		if(myBitmap != null) {
			OutputStream outStream = null;
			try {
				file.createNewFile();
				outStream = new FileOutputStream(file);
				myBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}						
			}
		}
	}
	
	public void setPlayer(RadioItem player) {
		PodcastManager.player = player;
	}
	
	public void setCurrentFeedUrl(String currentFeedUrl) {
		PodcastManager.currentFeedUrl = currentFeedUrl;
	}
	
	public void setReady(boolean ready) {
		PodcastManager.ready = ready;
	}
	
	// The parameter shadows the static list, so this.adList is needed to reach the shared pool.
	// Null or empty input adds nothing.
	public void addAds(ArrayList<AppListItem> adList) {
		if(adList != null && adList.size() > 0) {
			this.adList.addAll(adList);
		}
	}
	
	// The path is the setup directory plus "<country>_<cache>.png"; only whether that file exists
	// is checked.
	public boolean isImageCached(String country, String cache, Context context) {
		File categoryPlaceholder = new File(AppSettings.getInstance(context).getSetupDirPath() + country + "_" + cache + ".png");
		return categoryPlaceholder.exists();
	}
	
	// Converts dp to px through TypedValue and truncates to int. Example: 10 dp at a density
	// factor of 1.5 gives 15.
	public int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}	
	
	public RadioItem getPlayer() {
		return player;
	}
	
	// Splits milliseconds into hours, minutes and seconds and pads each part to two digits.
	// Example: 3,725,000 ms gives 3,725 s, so 62 minutes and 5 seconds, then 1 hour and 2 minutes,
	// so "01:02:05". Hours are split out only when the minute count is above 60. The partial
	// values are written to instance fields.
	public String formatTime(int totalTime) {
		totalSeconds = totalTime / 1000;
		hours = 0;
		minutes = totalSeconds / 60;
		seconds = totalSeconds % 60;
		if(minutes > 60) {
			hours = minutes / 60;
			minutes = minutes % 60;
		} 
		
		if(hours == 0) {
			hoursText = "00:";
		} else if(hours < 10) {
			hoursText = "0" + hours + timeSeparator;
		} else {
			hoursText = hours + timeSeparator;
		}
		
		if(minutes == 0) {
			minutesText = "00:";
		} else if(minutes < 10) {
			minutesText = "0" + minutes + timeSeparator;
		} else {
			minutesText = minutes + timeSeparator;
		}
		
		if(seconds == 0) {
			secondsText = "00";
		} else if(seconds < 10) {
			secondsText = "0" + seconds;
		} else {
			secondsText = "" + seconds;
		}		
		return hoursText + minutesText + secondsText;
	}
	
	// Reads list_contry_code only when nothing is cached yet. Since queryPropertyValue returns
	// "??" for a missing row, the "US" fallback applies only to a stored value that is null or
	// empty.
	public String getCountryCode(Context context) {
		if(countryCode == null || countryCode.equals("")) {
			countryCode = getInstance().getPropertyValue(context, "list_contry_code");
			if(countryCode == null || countryCode.equals("")) {
				countryCode = "US";
			}
		}
		return countryCode;
	}
	
	// Returns "no" when the row is missing; unlike getOfflineModeChecker it does not insert one.
	public String getOutterPlayerSetting(SQLiteDatabase db) {
		String settingString = "no";
		Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'outter_player'", null);
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			settingString = cursor.getString(0);
		}
		cursor.close();
		return settingString;
	}
	
	// Returns the first matching row, or "??" when the property is missing.
	public String queryPropertyValue(SQLiteDatabase db, String propertyName) {
		String propertyValue = "??";
		Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = ?",
				new String[] { String.valueOf(propertyName) });
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			propertyValue = cursor.getString(0);
		}
		cursor.close();
		return propertyValue;
	}
	
	// Returns "podDay_truncateName" if that fits in 120 characters. Otherwise it drops the day and
	// returns truncateName, or podTitle + defaultTitle when truncateName alone is over 120.
	// Example: an 8-character day with a 115-character name gives 124, so the bare name is
	// returned.
	public String buildTruncatedName(String podDay, String podTitle, String truncateName, String defaultTitle) {
		String returnString = podDay + "_" + truncateName;
		final int MAX_LENGTH = 120;
		if(returnString.length() <= MAX_LENGTH) {
			return returnString;
		}
		if(truncateName.length() > MAX_LENGTH) {
			truncateName  = podTitle + defaultTitle;
		}			
		return truncateName;
	}
	
	public void setLastTitle(String lastTitle) {
		PodcastManager.lastTitle = lastTitle;
	}
	
	// Compares serviceName against the package name of each running service, not its class name.
	// It looks at no more than 100 services.
	public boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager manager = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = manager.getRunningServices(100);
		boolean isRunning = false;
		for(int i = 0; i < runningService.size(); i++) {
			String getServiceName=runningService.get(i).service.getPackageName();
			if(getServiceName.equals(serviceName)) {				
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}	
	
	// Returns "yes" when the row is missing, and an empty string if the query throws.
	public String getPrecheckerSetting(SQLiteDatabase db) {
		String settingString = "";
		try {
			Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'prechecker'", null);
			if(cursor.getCount() >= 1) {
				cursor.moveToNext();
				settingString = cursor.getString(0);
			} else {
				settingString = "yes";
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return settingString;
	}
	// Returns the titles stored for the category in the order the query yields them; the list is
	// empty when there are none.
	public ArrayList<String> getRadioList(SQLiteDatabase db, String category) {
		ArrayList<String> returnList = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select podtitle from RADIOLIST where category = ?",
				new String[] { String.valueOf(category) });
		if(cursor.getCount() >= 1) {
			while (cursor.moveToNext()) {
				String podTitle = cursor.getString(0);
				returnList.add(podTitle);
			}
		}
		cursor.close();
		return returnList;
	}
	public List<DownloadInfo> getChannels() {
		return channels;
	}
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	} 
	
	public void setDownloadedTitle(String downloadedTitle) {
		PodcastManager.downloadedTitle = downloadedTitle;
	}
	// Downloads and decodes the image. Anything wider than 200 px is scaled to 200 px wide with
	// the aspect ratio kept. Example: 800x600 becomes 200 x (200/800 x 600) = 200x150. Returns
	// null on any failure or if decoding fails.
	@SuppressLint("UseValueOf")
	public Bitmap downloadBitmap(String urlAddress) {
		Bitmap bm = null;
		try {
			URL url = new URL(urlAddress);
			URLConnection ucon = url.openConnection();
			ucon.connect();
			BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream());
			bm = BitmapFactory.decodeStream(bis);
			if(bm != null && bm.getWidth() > 200) {
				int newHeight = (int)((200/new Double(bm.getWidth())) * bm.getHeight());
				bm = Bitmap.createScaledBitmap(bm, 200, newHeight, true);
			}
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
			bm = null;
		}
		return bm;
	}	
	
	// Each item slides in from one full width to the right while fading in. The fade lasts 50 ms
	// longer than the slide. The 0.5 delay makes each child start half an animation length after
	// the one before it.
	public LayoutAnimationController createFadeAnimation(int duration) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
	            0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f
	    );


		animation.setDuration(duration);
		set.addAnimation(animation);

		animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration + 50);
		set.addAnimation(animation);

		return new LayoutAnimationController(set, 0.5f);
	}
	
	// On first use, stores the row with the default "no" and returns "no", so later calls read the
	// stored value.
	public String getOfflineModeChecker(SQLiteDatabase db) {
		String settingString = "no";
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'offlineModeChecker'");
		Cursor cursor = db.rawQuery(strBuilder.toString(), null);
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			settingString = cursor.getString(0);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", "offlineModeChecker");
			cv.put("VALUE_PROPERTY", settingString);
			db.insert("PROPERTY", null, cv);
		}
		cursor.close();
		return settingString;
	}
	
	// The first call for a name stores and returns "FIRST"; later calls return whatever is stored,
	// which lets callers detect a first run.
	public String getOrCreateProperty(SQLiteDatabase db, String propertyName) {
		String settingString = null;
		Cursor cursor = db.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = ?",
				new String[] { String.valueOf(propertyName) });
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			settingString = cursor.getString(0);
			if(cursor != null) {
				cursor.close();
			}
		} else {
			settingString = "FIRST";
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", propertyName);
			cv.put("VALUE_PROPERTY", settingString);
			db.insert("PROPERTY", null, cv);
		}
		return settingString;
	}	
	
	public Map<String, DownloadInfo> getChannelMap() {
		return channelMap;
	}
	// Shifts today by adjustDays, so negative values go into the past, and builds yyyyMMdd with
	// zero-padded month and day. Calendar.add carries across month and year ends, so 30 days from
	// late in one month lands in the next.
	public String getDateString(int adjustDays) {
		Calendar cal = Calendar.getInstance();
		StringBuffer returnBuffer = new StringBuffer();
		cal.add(Calendar.DATE, adjustDays);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);
		returnBuffer.append(year);
		if(month < 10) {
			returnBuffer.append("0");
		}
		returnBuffer.append(month);
		if(date < 10) {
			returnBuffer.append("0");
		}
		returnBuffer.append(date);			
		return returnBuffer.toString();
	}
	
	// Applies the replacements in a fixed order and then trims. Example: "Q&A: Part 1/2?" becomes
	// "QandA: Part 1/2?", then "QandA_ Part 1/2?", then "QandA_ Part 1/2", then "QandA_ Part 12".
	// Null or empty input gives an empty string.
	public String sanitizeFileName(String fileTitle) {
		String returnString = "";
		if(fileTitle == null || fileTitle.equals("")) {
			return returnString;
		}
		returnString = fileTitle.replaceAll("'", "^");
		returnString = returnString.replaceAll("[|]", "-");
		returnString = returnString.replaceAll("&", "and");
		returnString = returnString.replaceAll("[*]", "@");		
		returnString = returnString.replaceAll("\"", "");
		returnString = returnString.replaceAll("[?]", "");
		returnString = returnString.replaceAll("[<]", "[");
		returnString = returnString.replaceAll("[>]", "]");
		returnString = returnString.replaceAll(":", "_");		
		returnString = returnString.replaceAll("/", "");
		returnString = returnString.replaceAll("\n", "");
		returnString = returnString.trim();
		return returnString;
	}	
	
	public Map<String, DownloadInfo> getCategoryMap() {
		return categoryMap;
	}
		
	public void deleteRadioItem(SQLiteDatabase db, String podTitle) {
		db.execSQL("DELETE from RADIOLIST where podtitle = ?;", new Object[] { String.valueOf(podTitle) });
	}
	
	// count(*) always returns one row. The result is false only when that row reads exactly "0".
	public boolean hasRadioList(SQLiteDatabase db) {
		boolean hasItem = true;
		Cursor cursor = db.rawQuery("select count(*) from RADIOLIST;", null);
		String itemCount = "";
		if(cursor.getCount() >= 1) {
			while (cursor.moveToNext()) {
				itemCount = cursor.getString(0);
			}
		}
		cursor.close();
		if(itemCount.equals("0")) {
			hasItem = false;
		}
		return hasItem;
	}
	
	public String getLastTitle() {
		return lastTitle;
	}
	
	// Keeps the text before the last " - " and cleans it. Example: "Show - Ep 3 - Intro" gives
	// "Show - Ep 3". With no separator, the whole name is cleaned.
	public String getBaseTitle(String fullName) {
		String baseTitle = "";
		if(fullName == null || fullName.equals("")) {
			return baseTitle;
		}
		int resultNumber = fullName.lastIndexOf(" - ");
		if(resultNumber == -1) {
			baseTitle = sanitizeFileName(fullName);
		} else {
			baseTitle = sanitizeFileName(fullName.substring(0, resultNumber));
		}
		return baseTitle;
	}

	public void clearRadioList(SQLiteDatabase db) {
		db.execSQL("DELETE from RADIOLIST;");		
	}		

	public String getDownloadedTitle() {
		return downloadedTitle;
	}	
	
	// The category is inserted into the list URL exactly as given, with no encoding.
	public String buildRssUrl(String category) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("http://feed-host.example//lists/list_").append(category).append(".xml");
		return strBuilder.toString();
	}
	
	// Stores the current week-of-year number. When it differs from the stored one, it updates the
	// property and empties RADIOLIST, so the title lists are rebuilt each week. On first run the
	// row is only inserted and the list is left alone.
	public void checkYearWeek(SQLiteDatabase db) {
		String yearWeek = "" + TimeUtils.getTimeInfo().getWeekOfYear();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'year_week'");
		Cursor cursor = db.rawQuery(strBuilder.toString(), null);
		if(cursor.getCount() >= 1) {
			cursor.moveToNext();
			String oldYearWeek = cursor.getString(0);
			if(!oldYearWeek.equals(yearWeek)) {
				strBuilder = new StringBuilder();
				strBuilder.append("UPDATE PROPERTY SET VALUE_PROPERTY = '").append(yearWeek);
				strBuilder.append("' where NAME_PROPERTY ='year_week'");
				db.execSQL(strBuilder.toString());
				clearRadioList(db);
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("NAME_PROPERTY", "year_week");
			cv.put("VALUE_PROPERTY", yearWeek);
			db.insert("PROPERTY", null, cv);			
		}
	}	
	
	public int getLimit() {
		return limit;
	}	
	
	public boolean fileExists(String downloadFullPath) {
		File file = new File(downloadFullPath);
		return file.exists();
	}	
	// Falls back to the downloading drawable until setIconResId stores a non-zero id.
	public int getIconResId() {
		if(iconResId == 0) {
			return R.drawable.downloading;
		}
		return iconResId;
	}	
	
	// Lower-cases the extension before comparing, so "MP4" matches. A null extension throws
	// NullPointerException.
	public boolean isVideoExtension(String extension) {
		return extension.toLowerCase().equals("mp4") || extension.toLowerCase().equals("m4v") || extension.toLowerCase().equals("avi") ||
				   extension.toLowerCase().equals("mpge") || extension.toLowerCase().equals("mkv") || extension.toLowerCase().equals("mov") ||
				   extension.toLowerCase().equals("mpg");
	}
	
	// Only the first abbreviation found, checked from Jan to Dec, is replaced, though all of its
	// occurrences are. Example: "Tue, 05 Mar" becomes "Tue, 05 03". Null gives an empty string,
	// and text with no month name is returned unchanged.
	public String convertMonthName(String dateText) {
		String output = dateText;
		if(dateText == null) {
			return "";
		} else if(dateText.indexOf("Jan") != -1) {
			output = dateText.replaceAll("Jan", "01");
		} else if(dateText.indexOf("Feb") != -1) {
			output = dateText.replaceAll("Feb", "02");
		} else if(dateText.indexOf("Mar") != -1) {
			output = dateText.replaceAll("Mar", "03");
		} else if(dateText.indexOf("Apr") != -1) {
			output = dateText.replaceAll("Apr", "04");
		} else if(dateText.indexOf("May") != -1) {
			output = dateText.replaceAll("May", "05");
		} else if(dateText.indexOf("Jun") != -1) {
			output = dateText.replaceAll("Jun", "06");
		} else if(dateText.indexOf("Jul") != -1) {
			output = dateText.replaceAll("Jul", "07");
		} else if(dateText.indexOf("Aug") != -1) {
			output = dateText.replaceAll("Aug", "08");
		} else if(dateText.indexOf("Sep") != -1) {
			output = dateText.replaceAll("Sep", "09");
		} else if(dateText.indexOf("Oct") != -1) {
			output = dateText.replaceAll("Oct", "10");
		} else if(dateText.indexOf("Nov") != -1) {
			output = dateText.replaceAll("Nov", "11");
		} else if(dateText.indexOf("Dec") != -1) {
			output = dateText.replaceAll("Dec", "12");
		}	  
		return output;
	}
	
	// Logs the running SDK level on each call, then tests for API 19 (KITKAT) or later.
	public boolean isSdkAtLeast19() {
		Logger.log("DUER", "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	};	
	
	// Matching depends on case: only all-lower or all-upper .png, .jpg and .jpeg endings count, so
	// ".Png" is not an image here.
	public boolean isImageFile(String filePath) {
		return filePath.endsWith(".png") || filePath.endsWith(".PNG") || filePath.endsWith(".jpg") || filePath.endsWith(".JPG")
				|| filePath.endsWith(".jpeg") || filePath.endsWith(".JPEG");
	}
	
	public int getTimeSlot() {
		// Returns getDayOfWeek() * 12 + getHour(). For example, day 3 at hour 14
		// gives 50.
		return	TimeUtils.getTimeInfo().getDayOfWeek() * 12 + TimeUtils.getTimeInfo().getHour();
	}
	
	public Intent createViewIntent(String downloadFullPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(downloadFullPath)), getMimeType(downloadFullPath));
		return intent;
	}
	

	// Picks a uniformly random stored ad. When none have been added, it returns a new MusicItem of
	// the default type instead of null.
	public AppListItem getRandomAd() {
		AppListItem adItem = null;
		if(adList != null && adList.size() > 0) {
			int adCount = adList.size();
			Random r = new Random();
			int adIndex = r.nextInt(adCount);
			Logger.log("Size = SIze" + adCount + " " + adIndex);
			adItem = adList.get(adIndex);
		} else {
			adItem = new MusicItem(AppListItem.DEFAULT_TYPE);
		}
		return adItem;
	}
	
	// Removes brackets and quotes first, then each listed name, then commas last. Longer names
	// such as "Other Games" are removed before "Other", so no stray part is left behind. Example:
	// ["Comedy","Other Games"] becomes "Comedy","Other Games", then Comedy,Other Games, then
	// "Comedy,", then "Comedy".
	public String removeCategories(String category) {
		category = category.replaceAll("\\[", "");
		category = category.replaceAll("\\]", "");
		category = category.replaceAll("\"", "");
		category = category.replaceAll("Podcasts", "");
		category = category.replaceAll("Christianity", "");
		category = category.replaceAll("History", "");
		category = category.replaceAll("Business News", "");
		category = category.replaceAll("Gadgets", "");	
		category = category.replaceAll("Investing", "");
		category = category.replaceAll("Local", "");
		category = category.replaceAll("Other Games", "");
		category = category.replaceAll("Philosophy", "");	
		category = category.replaceAll("Tech News", "");
		category = category.replaceAll("Training", "");
		category = category.replaceAll("Non-Profit", "");
		category = category.replaceAll("Self-Help", "");	
		category = category.replaceAll("Islam", "");
		category = category.replaceAll("Careers", "");
		category = category.replaceAll("Food", "");
		category = category.replaceAll("Buddhism", "");	
		category = category.replaceAll("Fashion & Beauty", "");
		category = category.replaceAll("Literature", "");
		category = category.replaceAll("Other", "");
		category = category.replaceAll("Personal Journals", "");
		category = category.replaceAll("Places & Travel", "");
		category = category.replaceAll("Islam", "");
		category = category.replaceAll("Language Courses", "");
		category = category.replaceAll("Higher Education", "");
		category = category.replaceAll("Professional", "");
		category = category.replaceAll("Management & Marketing", "");
		category = category.replaceAll("Video Games", "");
		category = category.replaceAll("Language Courses", "");
		category = category.replaceAll("Visual Arts", "");
		category = category.replaceAll("Spirituality", "");		
		category = category.replaceAll("Natural Sciences", "");
		category = category.replaceAll("Podcasting", "");
		category = category.replaceAll("Software How-To", "");
		category = category.replaceAll("K-12", "");
		category = category.replaceAll("Performing Arts", "");				
		category = category.replaceAll("Amateur", "");
		category = category.replaceAll("Educational Technology", "");
		category = category.replaceAll("Sexuality", "");
		category = category.replaceAll("Design", "");
		category = category.replaceAll("Fitness & Nutrition", "");
		category = category.replaceAll("College & High School", "");
		category = category.replaceAll("Alternative Health", "");
		category = category.replaceAll("Outdoor", "");
		category = category.replaceAll("Regional", "");
		category = category.replaceAll("Medicine", "");
		category = category.replaceAll("Judaism", "");
		category = category.replaceAll("Aviation", "");
		category = category.replaceAll("Automotive", "");
		category = category.replaceAll("Hobbies", "");
		category = category.replaceAll("National", "");
		category = category.replaceAll("Shopping", "");
		category = category.replaceAll("Social Sciences", "");
		category = category.replaceAll("Hinduism", "");
		category = category.replaceAll(",", "");
		return category;
	}
	
	// Formats the current time as yyyyMMddHH in the device's default locale and time zone.
	public String getCurrentHour() {
		String currentDay = "";
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHH");
		try {
			currentDay = sdfNow.format(new Date(System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentDay;
	}
	
	// For "H:M:S", the value is hours x 6 plus minutes / 10, and for "M:S" it is minutes / 10.
	// Example: "1:25:00" gives 6 + 2 = 8, and "45:30" gives 4. Results are kept between 1 and 18,
	// and any other format gives 1. Null gives "0", and a non-numeric part throws
	// NumberFormatException.
	public String computeRating(String movieLength) {
		int iMax = 18; // 3*5 + 3
		if(movieLength == null) {
			return "0";
		}
		String[] stringArr = movieLength.split(":");
		int split = 1;
		if(stringArr.length == 3) {
			split = Integer.parseInt(stringArr[0]) * 6 + Integer.parseInt(stringArr[1]) / 10; 
			if(split <= 0)
				split = 1;
		} else if(stringArr.length == 2) {
			split = Integer.parseInt(stringArr[0]) / 10;
			if(split <= 0)
				split = 1;
		}
		return "" + ((split <= iMax) ? split : iMax);
	}
}
