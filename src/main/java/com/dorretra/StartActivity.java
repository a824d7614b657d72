/*
 * Shows a start screen: it reads stored settings, starts or stops background services, and then
 * either jumps straight to PodCastList (for any country code other than KR) or shows a tappable
 * logo with a rotating notice line. Two worker threads fetch a notice list and a banner item over
 * the network and hand their results to Handlers on the main thread. rotateHandler then re-posts
 * itself every 10 seconds until onDestroy sets the destroyed flag. A banner list is also posted to
 * the server and stored in PodcastManager as ads. Tapping the logo views or the notice text starts
 * PodCastList and finishes this activity.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;
import com.dorretra.db.AppSettings;
import com.dorretra.feed.NewsFeedParser;
import com.dorretra.feed.RssItemParser;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.ServiceUtils;
import com.dorretra.model.AppListItem;
import com.dorretra.model.LabeledStrings;
import com.dorretra.model.MusicItem;
import com.dorretra.model.StringPair;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.NewNotifyObserverService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three anonymous Handler subclasses below keep an implicit reference to this activity; the
 * annotation only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class StartActivity extends Activity {

    /**
     * Overlay image whose touch listener records swipe start and end points and whose click
     * listener picks an image from them.
     */
    private ImageView killRatView;
    /**
     * Created in onCreate and released in onDestroy; soundId is the handle returned by load and is
     * passed to play.
     */
    private SoundPool soundPool;
    private int soundId;

    public static DisplayImageOptions imageLoaderConfig;

    static {
        // Built once when the class loads and shared through the public static field: images are
        // cached in memory and on disk and drawn with corner radius 5.
        imageLoaderConfig =  new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(5))
                .build();

    }

    private SimpleImageLoadingListener loadingListener = new ImageFadeInListener();

    Intent launchIntent = null;

    private ImageView logBackgroundView;
    private ProgressDialog progressDialog;

    /**
     * These times and positions are written by killRatView's touch listener and read by its click
     * listener to classify the swipe.
     */
    private long touchDownTime = 0l;
    private long touchUpTime = 0l;

    private float touchDownX = 0;
    private float toouchUpX = 0;

    private float touchDownY = 0;
    private float touchUpY = 0;

    private TextView notificationView = null;

    private Button muteButton = null;

    private boolean firstRun  = true;

    Cursor cursor = null;

    /**
     * Only asks on API 23 and later. The request uses code 1, which onRequestPermissionsResult
     * checks for. The request is asynchronous, so onCreate keeps running before the user answers.
     */
    private void requestStoragePermission(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if(res != PackageManager.PERMISSION_GRANTED){
                Logger.log("MainTapAct", "당신의 위대한 여행 업적을 위해 동의가 필요합니다.!");
                String[] permissions = new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" };
                requestPermissions(permissions, 1);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any other request code are ignored.
        if( requestCode != 1 ) return;

        // A denial of the first permission closes the screen. An empty result array, as when the
        // request is cancelled, leaves the activity open.
        if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(this, "X", Toast.LENGTH_LONG).show();
            Logger.log("MainTapAct", "XXXXXXXXXXX");

            this.finish();
        }
    }

    /**
     * Each target's background must be an AnimationDrawable or the cast throws. Starting is posted
     * to the view's queue so it runs later on the main thread instead of inside this call.
     */
    private void startAnimations(View... targets) {

        for(View target : targets) {
            final AnimationDrawable animation = (AnimationDrawable) target.getBackground();
            target.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }
    }

    /**
     * Assigned by bannerThread and read on the main thread by bannerHandler.
     */
    private LabeledStrings banner = null;

    private String bannerText = "";

    /**
     * Set in onDestroy; once true, rotateHandler stops updating views and stops re-posting itself.
     */
    private boolean destroyed = false;


    /**
     * Starts at 1 and wraps back to 1, so entry 0 of the notice list is never shown; with three
     * entries the order is 1, 2, 1, 2.
     */
    private int bannerIndex = 1;

    private ArrayList<StringPair> notifications = null;

    /**
     * First triggered by noticeThread after parsing. Each message shows the current entry's first
     * value as text and its second value as the logo image, then advances the index and schedules
     * the next message.
     */
    private Handler rotateHandler =new Handler()
    {
        public void handleMessage(Message msg)
        {

            // Wraps the index before it is used, so get never reads past the end.
            if(bannerIndex >= notifications.size()) {
                bannerIndex = 1;
            }


            // More than one entry is needed because index 0 is skipped.
            if (notifications != null && notifications.size() > 1) {
                if(!destroyed) {
                    notificationView.setText(notifications.get(bannerIndex).first);

                    // 배너 사용

                    try {

                        // The literal value NONE selects the built-in animated logo instead of
                        // loading an image.
                        if(notifications.get(bannerIndex).second != null
                                && notifications.get(bannerIndex).second.equals("NONE")) {

                            logBackgroundView.setImageResource(R.drawable.thumb_transparent);
                            logBackgroundView.setBackgroundResource(R.drawable.logani);
                            startAnimations(logBackgroundView);

                        } else {

                            // Any other value is handed to Picasso as the image to load, over a
                            // transparent background; load failures are ignored.
                            logBackgroundView.clearAnimation();

                            logBackgroundView.setBackgroundResource(R.drawable.thumb_transparent);


                            Picasso.with(StartActivity.this)
                                    .load(notifications.get(bannerIndex).second)
                                    .into(logBackgroundView,new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {


                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });

                        }
                    } catch (Exception e) {
                    }
                }
                // Advances even after destroy, which has no visible effect since nothing re-posts.
                bannerIndex++;

            } else {
                // Shown when the list is null or has one entry or fewer.
                if(!destroyed) {
                    notificationView.setText("\n" + "공지사항에 연결할 수 없습니다." + "\n");
                }
            }

            if(!destroyed) {
                // 10 * 1000 ms is 10 seconds between rotations.
                rotateHandler.sendEmptyMessageDelayed(0, 10 * 1000);
            }
        }
    };



    private Handler bannerHandler =new Handler()
    {
        // Runs only when bannerThread parsed a non-null banner, and copies its label on the main
        // thread.
        public void handleMessage(Message msg)
        {

            bannerText = banner.label;

        }
    };


    private Handler dismissHandler =new Handler()
    {
        public void handleMessage(Message msg)
        {

            progressDialog.dismiss();

        }
    };

    private final int startIndex = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the permission request and settings setup come first, then services,
        // and only then the country branch, which may leave before any view is wired up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // On API 21 and later the status bar is drawn fully transparent over the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.argb(0, 0, 0, 0));
        }


        requestStoragePermission();


        // Missing directories only raise a short toast; startup continues.
        AppSettings.getInstance(this).reset();
        if(!AppSettings.getInstance(this).isDirectoriesReady()) {
            Toast.makeText(this, getResources().getString(R.string.none_exsisted_dir), Toast.LENGTH_SHORT).show();
        }

        PodcastManager.getInstance().initProperties(DatabaseManager.getDatabase(this));

        String isoCountryCode = this.getResources().getConfiguration().locale.getCountry();

        // An empty locale country falls back to US.
        isoCountryCode = (isoCountryCode == null || "".equals(isoCountryCode)) ? "US" : isoCountryCode;

        PodcastManager.getInstance().initCountryCodes(DatabaseManager.getDatabase(this), isoCountryCode);

        try {
            // The stored last_screen property is parsed as an integer. A non-numeric value throws,
            // the exception is printed, and the limit is left as it was.
            PodcastManager.getInstance().setLimit(
                                Integer.valueOf(PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(this),
                                                                                                "last_screen"))
                                .intValue()
                                 );
        }catch(Exception e) {
            e.printStackTrace();
        }

        // The key is spelled contry_code as stored. This value, not the locale country, decides
        // the KR branch below.
        String countryCD = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "contry_code");

        Logger.log("DUER", "countryCD =>" + countryCD);

        String autoDownload = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "autoDownload");

        // With autoDownload set to yes, the download service is restarted when the check reports
        // it is not running, and the downloading1 icon is stored. Otherwise the service is stopped
        // and the plain downloading icon is stored.
        if(autoDownload != null && autoDownload.equals("yes")) {

            if(!PodcastManager.getInstance().isServiceRunning(this, "com.dorretra")) {
                // 실행

                this.stopService(new Intent(this, DownloadObserverService.class));
                // stopService comes first, so no older instance stays alive alongside the fresh
                // start.
                this.startService(new Intent(this, DownloadObserverService.class));
            }

            PodcastManager.getInstance().setIconResId(R.drawable.downloading1);

        } else {

            this.stopService(new Intent(this, DownloadObserverService.class));
            PodcastManager.getInstance().setIconResId(R.drawable.downloading);
        }


        String precheckYN = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "prechecker");
        String prechecker_sound = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "prechecker_sound");
        String prechecker_vibr = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "prechecker_vibr");

        // The notify service runs only when prechecker is yes and at least one of sound or
        // vibration is yes. It is not started twice if already running.
        if(precheckYN != null && precheckYN.equals("yes")
                && ((prechecker_sound != null && prechecker_sound.equals("yes"))
                || (prechecker_vibr != null && prechecker_vibr.equals("yes")))
                ) {

            if (!ServiceUtils.isServiceRunning(getApplication(),
                                                "com.dorretra.service.NewNotifyObserverService")) {
                startService(new Intent(this, NewNotifyObserverService.class));
            }

        }



        // A missing or empty stored code is treated as US, which takes the branch below.
        if (countryCD == null || countryCD.equals("")) {
            countryCD = "US";
        }


        // Any country other than KR shows an icon-only toast at the bottom and goes straight to
        // PodCastList. The return skips all view setup and both threads, so the handlers never run
        // for this instance.
        if(!countryCD.equals("KR")) {

            Toast m_toast = new Toast(this);

            ImageView img_icon = new ImageView(this);
            img_icon.setImageResource(R.drawable.ic_launcher);
            m_toast.setView(img_icon);
            m_toast.setDuration(Toast.LENGTH_SHORT);
            m_toast.setGravity(Gravity.BOTTOM, 0, 0);

            m_toast.show();

            Intent intent = new Intent(this, PodCastList.class);
            if(cursor != null) cursor.close();

            startActivity(intent);
            this.finish();
            return;
        }

        // The ad banner request is made only on the KR path.
        loadBannerList();


        muteButton = (Button)findViewById(R.id.btn_mute);
        logBackgroundView = (ImageView)findViewById(R.id.log_background);

        // A click here shows killRatView with log_b and leaves for PodCastList with the slide
        // animation. This path plays no sound.
        logBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                killRatView.setVisibility(View.VISIBLE);

                Picasso.with(getApplicationContext())
                        .load(R.drawable.log_b)
                        .placeholder(R.drawable.log_b)
                        .into(killRatView);

                Intent intent = new Intent(StartActivity.this, PodCastList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);
                StartActivity.this.finish();
            }
        });

        // Returning false lets the click listener still fire after the touch. The notice text and
        // overlay are hidden on every touch event.
        logBackgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                notificationView.setVisibility(View.INVISIBLE);
                killRatView.setVisibility(View.GONE);
                return false;
            }
        });

        Toast.makeText(this, getResources().getString(R.string.firsttuch), Toast.LENGTH_SHORT).show();

        // Up to 5 sounds can overlap on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        // SoundPool loads asynchronously, so a play call made before loading finishes can be
        // silent.
        soundId = soundPool.load(getBaseContext(), R.raw.peep, 1);


        killRatView = (ImageView)findViewById(R.id.killrat);

        Picasso.with(this)
                .load(R.drawable.log_a)
                .into(killRatView);

        // Returning false keeps the click listener working. It runs after ACTION_UP, so it sees
        // the up values recorded here.
        killRatView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                notificationView.setVisibility(View.INVISIBLE);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = 0l;
                        touchDownX = 0;
                        touchUpTime = 0l;
                        toouchUpX = 0;
                        touchDownTime = System.currentTimeMillis();
                        touchDownX = event.getX();
                        touchDownY = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:

                        touchUpTime = System.currentTimeMillis();
                        toouchUpX = event.getX();

                        touchUpY = event.getY();

                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        killRatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                logBackgroundView.clearAnimation();

                // This is the default for slow taps or swipes that match no rule. Rules are tried
                // in order and the first match wins. Example: down at (100,400), up at (300,420)
                // within 200 ms gives dx=200>150 and |dy|=20<100, so log_c.
                int animImg = R.drawable.log_b;

                // 빠른 스와이프의 방향에 따라 표시할 이미지를 고른다
                if ( (touchUpTime - touchDownTime < 300) && ((toouchUpX - touchDownX) > 150) && Math.abs(touchUpY - touchDownY) < 100) {
                    animImg = R.drawable.log_c;
                }
                else if ( (touchUpTime - touchDownTime < 300) && ((touchDownX - toouchUpX) > 150) && Math.abs(touchUpY - touchDownY) < 100) {
                    animImg = R.drawable.log_d;
                }
                else if ( (touchUpTime - touchDownTime < 300)  &&  Math.abs(touchDownX - toouchUpX) < 100 &&
                             (touchUpY - touchDownY) > 150) {
                    // These two branches cover mostly vertical swipes where horizontal drift stays
                    // under 100 px: log_e for downward, log_f for upward.
                    animImg = R.drawable.log_e;
                }
                else if ( (touchUpTime - touchDownTime < 300)  &&  Math.abs(touchDownX - toouchUpX) < 100 &&
                        (touchDownY - touchUpY) > 150) {
                    animImg = R.drawable.log_f;
                }

                else if ( (touchUpTime - touchDownTime < 300) && ((toouchUpX - touchDownX) > 150) &&
                                (touchDownY - touchUpY) > 150) {
                    // Diagonal cases. Example: dx=-200 and an upward move of 200 fails the earlier
                    // rules because |dx| is not under 100, and it fails log_g because dx is not
                    // over 150, so it lands on log_h.
                    animImg = R.drawable.log_g;
                }

                else if ( (touchUpTime - touchDownTime < 300) && ((toouchUpX - touchDownX) < 150) &&
                        (touchDownY - touchUpY) > 150) {
                    animImg = R.drawable.log_h;
                }

                else if ( (touchUpTime - touchDownTime < 300) && ((toouchUpX - touchDownX) < 150) &&
                        (touchUpY - touchDownY) > 150) {
                    animImg = R.drawable.log_i;
                }

                else if ( (touchUpTime - touchDownTime < 300) && ((toouchUpX - touchDownX) > 150) &&
                        (touchUpY - touchDownY) > 150) {
                    animImg = R.drawable.log_j;
                }


                // The chosen image is also the placeholder, so it appears immediately before the
                // activity finishes.
                Picasso.with(getApplicationContext())
                        .load(animImg)
                        .placeholder(animImg)
                        .into(killRatView);


                // Plays at full left and right volume with priority 0, no loop and normal rate.
                soundPool.play(soundId, 1, 1, 0, 0, 1);


                Intent intent = new Intent(StartActivity.this, PodCastList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);
                StartActivity.this.finish();
            }
        });


        notificationView = (TextView)findViewById(R.id.notification);

        // Tapping the notice text plays the sound, shows log_b without fading and leaves for
        // PodCastList.
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(soundId, 1, 1, 0, 0, 1);

                Picasso.with(getApplicationContext())
                        .load(R.drawable.log_b)
                        .placeholder(R.drawable.log_b)
                        .noFade()
                        .into(killRatView);


                Intent intent = new Intent(StartActivity.this, PodCastList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);
                StartActivity.this.finish();
            }
        });

        // This placeholder stays until rotateHandler's first message replaces it.
        notificationView.setText("\n" + "공지지사항을 불러오는중......" + "\n");


        // The notice feed is parsed off the main thread. The list is assigned before the message
        // is sent, so rotateHandler reads it afterwards on the main thread.
        Thread noticeThread = new Thread()
        {
            @Override
            public void run() {
                NewsFeedParser newsFeedParser = new NewsFeedParser();
                notifications  = newsFeedParser.parseItems("http://feed-server.example:8080/app/notification_app.xml");
                rotateHandler.sendEmptyMessage(0);
            }
        };

        noticeThread.start();

        Thread bannerThread = new Thread()
        {
            @Override
            public void run() {
                RssItemParser rssItemParser = new RssItemParser();
                banner = rssItemParser.parseItem("http://feed-server.example:8080/app/banner_KR.xml");
                // A null banner sends no message, so bannerText keeps its empty start value.
                if(banner != null) bannerHandler.sendEmptyMessage(1);
            }
        };

        bannerThread.start();


        if(cursor != null) cursor.close();

    }

    /**
     * Posts the country code and current hour to the banner endpoint. Each entry in the response's
     * result array becomes a MusicItem and the whole list goes to PodcastManager.addAds. Errors
     * are ignored, so a failed request leaves the ads unchanged.
     */
    private void loadBannerList() {

        // QueryParams is used as a JSONObject. If a put throws, the request is still sent with
        // whatever keys were added before it.
        JSONObject postParam = new QueryParams();
        try {
            postParam.put("countryCode", PodcastManager.getInstance().getCountryCode(this));

            postParam.put("date", PodcastManager.getInstance().getCurrentHour());

        } catch(Exception e) {
            e.printStackTrace();
        }

        Logger.log("DUER", "param =" + postParam);

        new ApiClient().postRequest(this,
                PodcastManager.baseUrl + "/selectBannerListByDate",
                postParam,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(int resultCode, VolleyError ex) {

                    }

                    @Override
                    public void onSuccess(int resultCode, JSONObject result) {
                        Logger.log("DUER", result);

                        ArrayList<AppListItem> items;

                        // A null or key-less response still passes an empty list to addAds.
                        if(result != null && !result.equals("") && result.length() > 0) {
                            JSONArray resultArr = result.optJSONArray("result");

                            items = new ArrayList<>();

                            // A missing result array makes the loop run zero times. Keys absent
                            // from an entry become empty strings through optString.
                            for (int i = 0; resultArr != null && i < resultArr.length(); i++) {

                                try {
                                    JSONObject json = resultArr.getJSONObject(i);
                                    MusicItem item = new MusicItem(json.optString("PODCAST_TITLE"),
                                            json.optString("PODCAST_ADDRESS"),
                                            json.optString("PODCAST_TYPE"),
                                            json.optString("CATEGORY_TYPE"),
                                            json.optString("BANNER_IMG_ADDRESS"),
                                            json.optString("REVERSE_TYPE")
                                    );

                                    items.add(item);

                                } catch (Exception e) {
                                    // A malformed entry is skipped, and the rest of the array is
                                    // still read.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            items = new ArrayList<>();;

                        }

                        PodcastManager.getInstance().addAds(items);
                    }
                 }
        );
    }


    @Override
    public void onDestroy() {
        // Setting destroyed lets one already-queued rotate message run harmlessly without
        // re-posting. The SoundPool is released so its loaded sound is freed.
        super.onDestroy();

        if(logBackgroundView != null) logBackgroundView.clearAnimation();

        if(progressDialog != null) progressDialog.dismiss();

        destroyed = true;
        if (soundPool != null) soundPool.release();

        System.gc();

    }



    @Override
    public void onStop() {
        // Closes the cursor field whenever it has been set.
        super.onStop();

        if (cursor != null) {
            cursor.close();

        }
    }

}
