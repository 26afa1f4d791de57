/*
 * Shows a fixed catalogue of internet radio stations as a table in which each row has a favorite
 * star, the station name and a play button, and the play button drives a shared StreamPlayer.
 * onCreate loads the station maps and the saved favorites, then draws the full list, and the two
 * menu entries switch between the full list and a favorites-only list. Both do this by rebuilding
 * visibleUrls and visibleStationNames and then redrawing every row. Favorites are kept as
 * comma-separated ids in a private file, and each toggle is also posted to a remote endpoint by a
 * background task. Static fields hold the playing station and the play and ad timestamps, and a
 * launch-count file plus the session length decide whether back press offers a rating dialog.
 */
package com.brasavan.radio.kazakhstan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appbrain.AdId;
import com.appbrain.InterstitialBuilder;
import com.appbrain.f_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;

public class RadioMain extends Activity {



    /**
     * Obtained once in onCreate through StreamPlayer.getInstance. Every play, stop, resume and
     * release in this activity goes through this reference.
     */
    StreamPlayer streamPlayer;
    /**
     * Loaded from assets each time a screen is shown. buildStationRows and the click handlers
     * apply it, so a screen method must set it before it calls buildStationRows.
     */
    Typeface typeface;
    double progressValue = 0;
    Handler handler = new Handler();
    long elapsedMillis = 0;
    double scrollRatio = 0;
    Boolean favoritesMode = false;
    boolean allStationsMode = true;

    /**
     * Station id whose button is drawn as STOP, or -1 when nothing plays. It is static, so it
     * survives a recreated activity, and buildStationRows compares each row's id against it to
     * restore the button state.
     */
    static int playingIndex = -1;
    static int lastSelectedIndex = 0;
    /**
     * Name of the station most recently requested by a play click. It is set before play is
     * attempted.
     */
    static String currentStationName = "";
    /**
     * Start of the current timed play span in epoch millis, where 0 means no start has been
     * recorded. It is read and advanced by markPlayStart and reportPlayDuration.
     */
    static long playStartMillis=0;
    /**
     * Time of the last report made by reportPlayDuration. A start older than this has already been
     * reported.
     */
    static long playReportMillis=0;
    /**
     * Time of the last ad attempt. It starts at 0, so the first check in showAdIfDue passes.
     */
    static long lastAdMillis=0;
    boolean autoPlay = true;
    /**
     * AppBrain interstitial preloaded in onCreate and preloaded again after each show in
     * refreshAppBrainAd.
     */
    private InterstitialBuilder appBrainAd;
    private AdView bannerAdView;
    String pendingUrl = "";
    /**
     * Created by loadInterstitialAd; it stays null until that delayed call has run.
     */
    private InterstitialAd interstitialAd;
    boolean isPaused = false;

    int statusCode = 0;
    /**
     * Set when the rating dialog opens, so onBackPressed offers the dialog at most once per
     * activity instance.
     */
    Boolean rateDialogShown = false;
    Boolean adsEnabled = true;

    String lastPlayedUrl = "";
    /**
     * Text read from the launch-count file. It keeps its initial empty literal when the file could
     * not be read.
     */
    String launchCount = "";
    /**
     * Set in onCreate. onBackPressed subtracts it from sessionEndMillis to get the session length.
     */
    long sessionStartMillis = 0;
    long sessionEndMillis = 0;


    private static final URI streamUri = null;
    int scrollOffset = 0;
    /**
     * Size of the catalogue after loadStationData.
     */
    int stationTotal = 0;
    /**
     * Number of rows on the current screen. The play handler loops over it to find the buttons
     * with ids 2000+j, so it must equal the number of rows built.
     */
    int visibleCount = 0;
    Boolean exitRequested = false;

    int selectedRow = 0;

    /**
     * Full catalogue mapping station name to stream URL. It is filled once by loadStationData and
     * is never edited by the screens.
     */
    HashMap<String, String> stationUrls = new HashMap<String, String>();
    /**
     * Stations on the current screen. buildStationRows uses its size as the row count, and the
     * play handlers read URLs from it.
     */
    HashMap<String, String> visibleUrls = new HashMap<String, String>();
    /**
     * Maps a station name to the numeric id used for favorites, for playingIndex and for the
     * server update.
     */
    HashMap<String, Integer> stationIds = new HashMap<String, Integer>();
    /**
     * Maps a row position to a station id. It is rebuilt from the visible list by
     * rebuildPositionMap.
     */
    HashMap<Integer,Integer> positionIds = new HashMap<Integer,Integer>();

    /**
     * Every catalogue name in sorted order; getStationName scans it.
     */
    ArrayList<String> allStationNames = new ArrayList<String>();
    /**
     * Sorted names of visibleUrls. Index i is the station drawn in row i.
     */
    ArrayList<String> visibleStationNames = new ArrayList<String>();
    /**
     * Favorite station ids in the order they were added. saveFavorites writes them in this order.
     */
    ArrayList<Integer> favoriteIds = new ArrayList<Integer>();

    /**
     * Staging values read by the FavoriteSyncTask constructor. After any star click, exactly one
     * of addFlag and removeFlag is 1.
     */
    int lastFavoriteId = 0;
    int addFlag = 0;
    int removeFlag = 0;

    /**
     * Filled by generateSessionId in onCreate.
     */
    String sessionId = "";
    long lastPauseMillis = 0;

    long launchMillis = 0;

    /**
     * Acquired in onCreate and released in onDestroy, so it is held for the whole activity
     * lifetime.
     */
    WifiManager.WifiLock wifiLock;

    /**
     * Display width in pixels, read in onCreate. It sizes the play buttons.
     */
    int screenWidth = 0;

    /**
     * If a start is recorded and is not older than the last report, sends the whole minutes since
     * that start and restarts the clock at now; otherwise it only starts the clock. After
     * reportPlayDuration the start is older than playReportMillis, so the already-reported span is
     * not sent twice.
     */
    public static void markPlayStart()
    {
        try {
            long thisStart = playStartMillis;
            Log.i("RADIOLOG START",playStartMillis+" - "+playReportMillis);
            // Example: start 1,000,000, report 0, now 1,150,000. Elapsed is 150,000 ms, inMin is
            // 2, and playStartMillis becomes 1,150,000.
            if (thisStart != 0 && playStartMillis >= playReportMillis) {
                long nowMillis = System.currentTimeMillis();
                long elapsed = nowMillis - thisStart;
                // Integer division truncates, so 119,999 ms gives 1 and anything under 60 s gives
                // 0.
                int inMin = (int) (elapsed / 1000 / 60);
                playStartMillis = nowMillis;
                f_2.a().a("duration2", inMin);
                Log.i("RADIOLOG DAUER", "" + (int) (elapsed / 1000));
            } else {
                playStartMillis = System.currentTimeMillis();
            }
        }
        catch(Exception e){}
    }
    /**
     * Sends the whole minutes since playStartMillis only when that start is newer than the last
     * report, then records now as the report time. A second call without a new start therefore
     * sends nothing. playStartMillis itself is left unchanged.
     */
    public static void reportPlayDuration() {
        try {
            long thisStart = playStartMillis;
            if (thisStart != 0 && thisStart > playReportMillis) {
                long nowMillis = System.currentTimeMillis();
                long elapsed = nowMillis - thisStart;
                int inMin = (int) (elapsed / 1000 / 60);
                f_2.a().a("duration2", inMin);
                playReportMillis = nowMillis;
                Log.i("RADIOLOG DAUER", "" + (int) (elapsed / 1000));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts loadInterstitialAd to run 200 ms later on the looper of the calling thread. onCreate
     * and showAdIfDue both call it from the UI thread.
     */
    private void scheduleAdLoad()
    {
        try
        {
            // Interstitial Ad
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    loadInterstitialAd();
                }
            }, 200);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Initializes Mobile Ads, replaces interstitialAd with a new instance and requests an ad for
     * it. The listener requests a fresh ad after each close, so the next show has one ready. Any
     * failure is swallowed and leaves the previous value in the field.
     */
    private void loadInterstitialAd()
    {
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    // No action
                }
            });

            // Each call replaces the earlier instance, so a show always uses the newest request.
            interstitialAd = new InterstitialAd(this);

            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            interstitialAd.loadAd(new AdRequest.Builder().build());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void a() {
                    // No action
                }

                @Override
                public void b() {
                    // No action
                }

                @Override
                public void onAdClosed() {
                    // Reloads right after the user closes the ad, so the next due show in
                    // showAdIfDue finds it loaded.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void d() {
                    // No action
                }

                @Override
                public void e() {
                    // No action
                }
            });
        }
        catch(Exception e)
        {

        }


    }

    /**
     * Loads a banner into the adView of the current layout. setContentView creates a new view
     * tree, so each screen method calls this again, and it throws when the layout has no adView,
     * which is why the callers wrap it in try.
     */
    private void loadBannerAd()
    {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                // No action
            }
        });

        bannerAdView = findViewById(R.id.adView);

        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns 0 for a name without an id. The catalogue ids start at 1, so 0 marks an unknown
     * station.
     */
    public int getStationId(String stationName)
    {
        int stationId = 0;
        if(stationIds.containsKey(stationName))
        {
            stationId = stationIds.get(stationName);
        }
        return stationId;
    }

    /**
     * Linear scan of allStationNames in sorted order that returns the first name whose id equals
     * stationId. It returns "" when no name matches.
     */
    public String getStationName(int stationId)
    {
        String stationName = "";
        for(int i=0;i<allStationNames.size();i++)
        {
            String thisName = allStationNames.get(i);
            int thisStationId = 0;
            if(stationIds.containsKey(thisName))
            {
                thisStationId = stationIds.get(thisName);
            }
            if(thisStationId==stationId)
            {
                stationName = thisName;
                break;
            }
        }
        return stationName;
    }

    /**
     * Acts only when more than 300,000 ms (five minutes) have passed since lastAdMillis. It
     * prefers a loaded Google interstitial and otherwise falls back to the AppBrain interstitial.
     */
    public void showAdIfDue()
    {
        Log.i("TIMEDIFF","TIME DIFF"+(System.currentTimeMillis() - lastAdMillis));
        if(System.currentTimeMillis() - lastAdMillis > 1000 * 60 * 5)
        {
            // The timestamp is updated before the attempt, so a failed or skipped show also starts
            // a new five-minute wait.
            lastAdMillis = System.currentTimeMillis();
            try {
                // If the delayed loadInterstitialAd has not yet created the ad, the resulting
                // exception is swallowed below and the wait has still begun.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    // Schedules a fresh interstitial after this one has been shown.
                    scheduleAdLoad();
                }
                else
                {
                    refreshAppBrainAd();
                }
            }
            catch(Exception e)
            {

            }
        }
    }


    /**
     * Shows the preloaded AppBrain interstitial and then preloads a replacement for the next call.
     * If show throws, the replacement step is skipped.
     */
    public void refreshAppBrainAd()
    {
        try {
                appBrainAd.show(this);

                appBrainAd = InterstitialBuilder.create().setAdId(AdId.g).preload(this);

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Membership is tested by id, so a name missing from stationIds is treated as favorite only
     * when 0 is in the list.
     */
    public boolean isFavorite(String stationName)
    {
        if(favoriteIds.contains(getStationId(stationName)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the first line of the count file, adds one and writes the result back. Example: the
     * file holds "4", so launchCount becomes "5" and the file now holds "5". If the file is
     * missing, it is created with "1" and launchCount keeps its initial literal. Content that does
     * not parse makes parseInt throw, and onCreate's try absorbs that.
     */
    public void updateLaunchCount()
    {

        try
        {
            FileInputStream fileInput = openFileInput("kazradio_count");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
            launchCount = reader.readLine();
            reader.close();
        }
        catch(Exception e)
        {
            try {

                FileOutputStream fileOutput = openFileOutput("kazradio_count", MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(fileOutput);
                writer.write("1");
                writer.flush();
                writer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // launchCount is still the original literal only when the read failed. A line returned by
        // readLine is a separate String object, so the increment runs after a successful read.
        if(launchCount!=""&&Integer.parseInt(launchCount)>-1)
        {
            launchCount = ""+(Integer.parseInt(launchCount)+1);
            try {
                FileOutputStream fileOutput = openFileOutput("kazradio_count", MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(fileOutput);
                writer.write(launchCount);
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void goToAllStations()
    {
        // Hauptseite laden
        showAllStationsScreen();
    }

    /**
     * The start screen is the full station list.
     */
    public void goToStartScreen()
    {
        // Hauptseite laden
        goToAllStations();
    }

    /**
     * Order matters here: the layout is replaced, then the banner, typeface and menu listeners are
     * attached to the new views, then the visible list is narrowed to favorites before the rows
     * are built.
     */
    public void showFavorites()
    {
        // Replacing the content view discards the old rows, listeners and banner, which is why all
        // of them are set up again below.
        setContentView(R.layout.main_favorites);

        try {
            loadBannerAd();
        }
        catch(Exception e){}

        typeface=Typeface.createFromAsset(getAssets(),"font/OpenSans-Light.ttf");

        TextView allText = findViewById(R.id.menu_all);
        TextView favText = findViewById(R.id.menu_fav);
        allText.setTypeface(typeface);
        favText.setTypeface(typeface);

        findViewById(R.id.menu_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                Log.i("MENUCLICK","ALL");
                showAllStationsScreen();
            }
        });
        findViewById(R.id.menu_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                Log.i("MENUCLICK","FAVORITE");
                showFavorites();
            }
        });

        // Must run before buildStationRows, which draws exactly the entries filterFavorites leaves
        // in the visible collections.
        filterFavorites();

        buildStationRows();
    }

    /**
     * Same setup as showFavorites, but it restores the full catalogue before drawing. onResume
     * also calls it, so returning to the app shows all stations.
     */
    public void showAllStationsScreen()
    {

        setContentView(R.layout.main_all);

        try {
            loadBannerAd();
        }
        catch(Exception e){}


        typeface=Typeface.createFromAsset(getAssets(),"font/OpenSans-Light.ttf");

        TextView allText = findViewById(R.id.menu_all);
        TextView favText = findViewById(R.id.menu_fav);
        allText.setTypeface(typeface);
        favText.setTypeface(typeface);

        findViewById(R.id.menu_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                Log.i("MENUCLICK","ALL");
                showAllStationsScreen();
            }
        });
        findViewById(R.id.menu_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                Log.i("MENUCLICK","FAVORITE");
                showFavorites();
            }
        });

        // Restores visibleUrls and visibleStationNames to copies of the full catalogue before the
        // rows are built.
        resetVisibleStations();

        buildStationRows();
    }

    /**
     * Clears the backmain container and adds one TableRow per visible station, holding the star,
     * the name and the play button. Button labels come from playingIndex and star icons from
     * favoriteIds, so a redraw reflects the current state.
     */
    public void buildStationRows()
    {
        LinearLayout mainLayout = findViewById(R.id.backmain);
        mainLayout.removeAllViews();

        TableLayout table = new TableLayout(this);

        TableLayout.LayoutParams tableRowParams=
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams imageParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.5f);
        TableRow.LayoutParams textParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,3.5f);
        TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,1.0f);

        TableLayout.LayoutParams tableRowParams2=
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
        final TableLayout inner = new TableLayout(this);
        inner.setLayoutParams(tableRowParams2);

        Log.i("RADIOLOG",""+playingIndex);

        // The loop bound is the map size while names come from the list. Both are built from the
        // same entries by resetVisibleStations and filterFavorites, so the sizes match.
        for(int i=0;i<visibleUrls.size();i++)
        {
            TableRow row = new TableRow(this);
            row.setLayoutParams(tableRowParams);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.rowborder);

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            final TextView stationName = new TextView(this);
            stationName.setPadding(10, 10, 10, 10);
            stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            stationName.setTextColor(Color.BLACK);
            stationName.setText(visibleStationNames.get(i));
            stationName.setTypeface(typeface);

            rowLayout.setLayoutParams(textParams);
            rowLayout.addView(stationName);

            // play buttons use ids from 2000, favorite buttons from 4000
            final TextView playRect = new TextView(this);
            playRect.setTypeface(typeface);
            playRect.setPadding(10,10, 10, 10);
            playRect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            playRect.setTextColor(Color.WHITE);
            playRect.setId(2000+i);

            // Wide screens of at least 1000 px get 250 px buttons; others get a quarter of the
            // width. For example, a 720 px screen gives 180.
            int minButtonWidth = 100;
            if(screenWidth>=1000)
            {
                minButtonWidth = 250;
            }
            else
            {
                minButtonWidth = (int)(screenWidth/4.0);
            }
            playRect.setMinWidth(minButtonWidth);

            playRect.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.buttongreen));

            // Only the row whose station id equals playingIndex is drawn as a red STOP. Drawing it
            // also calls showAdIfDue, which the five-minute rule still gates.
            if(getStationId(visibleStationNames.get(i))!=playingIndex)
            {
                playRect.setText("PLAY");
            }
            else
            {
                playRect.setText("STOP");
                playRect.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.buttonred));
                showAdIfDue();
            }

            playRect.setGravity(Gravity.CENTER);

            playRect.setLayoutParams(buttonParams);
            playRect.setTypeface(typeface);
            final int rowIndex = i;
            // Captures the map instance current at build time; the click handler reads the stream
            // URL from it.
            final HashMap<String,String> urls = visibleUrls;
            final String name = visibleStationNames.get(i);

            playRect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0)
                {
                    // Resets every other row to PLAY so that only one button can show STOP. It
                    // depends on rows 0 to visibleCount-1 carrying ids 2000+j.
                    for(int j=0;j<visibleCount;j++)
                    {
                        if(j!=rowIndex) {
                            TextView playBtn = findViewById(2000+j);
                            playBtn.setTypeface(typeface);
                            playBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttongreen));

                            playBtn.setText("PLAY");
                            Log.i("RADIOLOG",String.valueOf(j));
                        }
                    }

                    // The button text is its state: PLAY means idle, and any other text (LOAD or
                    // STOP) leads to the stop branch.
                    if(playRect.getText().toString().equals("PLAY")) {
                        playRect.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonyellow));

                        playRect.setText("LOAD");
                        String url = urls.get(name);
                        Log.i("RADIOLOG",name+" "+url);
                        try {
                             // Set before play is attempted, so it names the requested station
                             // even when play throws.
                             currentStationName = name;
                             streamPlayer.play(url);
                             playRect.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonred));

                             playRect.setText("STOP");
                             // playingIndex changes only after play returns normally, so a failed
                             // start leaves the previous value.
                             playingIndex=getStationId(name);
                             Log.i("RADIOLOG","START PLAY "+playingIndex);
                             showAdIfDue();
                        } catch (Exception e) {
                            playRect.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttongreen));

                            streamPlayer.stop();
                            playRect.setText("PLAY");
                            Log.i("RADIOLOG","ERROR PLAY "+playingIndex);
                        }
                    }
                    else
                    {
                        playRect.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttongreen));

                        playRect.setText("PLAY");
                        streamPlayer.stop();
                        Log.i("RADIOLOG","STOP PLAY "+playingIndex);
                        // -1 means nothing plays, so the next redraw shows every button as PLAY.
                        playingIndex=-1;
                    }
                }
            });

            final TextView favButton = new TextView(this);
            favButton.setTypeface(typeface);
            favButton.setPadding(10,10, 10, 10);
            favButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            favButton.setTextColor(Color.BLACK);
            favButton.setId(4000+i);

            if (!isFavorite(visibleStationNames.get(i))) {
                favButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.stern40));
            } else {
                favButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.stern_blue40));
            }

            final int favIndex = i;
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0)
                {
                    // The toggle follows current membership in favoriteIds rather than the icon,
                    // and that check keeps an id from being added twice.
                    if(!isFavorite(name)) {

                        favButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.stern_blue40));

                        Integer favoriteId = getStationId(name);

                        // add to favorites
                        Log.i("Add Favorite: ", favIndex +" "+ favoriteId);
                        favoriteIds.add(favoriteId);

                        saveFavorites();

                        // These fields are set before the task is created, which copies them for
                        // sendFavoriteUpdate.
                        lastFavoriteId = favoriteId;
                        addFlag = 1;
                        removeFlag = 0;

                        // The task constructor copies the three staging fields, so they must be
                        // set before this call.
                        new FavoriteSyncTask().execute();

                    }
                    else
                    {
                        favButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.stern40));

                        Integer favoriteId = getStationId(name);

                        // remove from favorites
                        Log.i("Remove Favorite: ", favIndex +" "+ favoriteId);
                        // favoriteId is declared Integer, so remove(Object) is chosen and the
                        // first element equal to the id is removed. Declaring it int would remove
                        // the element at that index instead.
                        favoriteIds.remove(favoriteId);
                        saveFavorites();

                        lastFavoriteId = favoriteId;
                        addFlag = 0;
                        removeFlag = 1;

                        new FavoriteSyncTask().execute();
                    }

                }
            });

            // Views are added in display order: star, name, then play button.
            row.addView(favButton);
            row.addView(rowLayout);
            row.addView(playRect);

            table.addView(row);
        }

        mainLayout.addView(table);

    }

    /**
     * Fills the catalogue maps and the sorted name list. It returns early once stationUrls has
     * entries, so a repeated call does not append names a second time.
     */
    public void loadStationData()
    {
        if(!stationUrls.isEmpty())
        {
            //already loaded
            return;
        }

        stationUrls.put("Business FM","https://kvs01.businessfm.kz/businessfm");
        stationIds.put("Business FM",1);

        stationUrls.put("Ретро FM","http://retroserver.streamr.ru:8043/retro128");
        stationIds.put("Ретро FM",2);

        stationUrls.put("Дорожное радио","https://dorognoe.hostingradio.ru/radio");
        stationIds.put("Дорожное радио",3);

        stationUrls.put("Радио Дача","https://stream.gakku.tv/dacha");
        stationIds.put("Радио Дача",4);

        stationUrls.put("Радио Европа Плюс","https://europaplus.hostingradio.ru:8014/europaplus320.mp3");
        stationIds.put("Радио Европа Плюс",5);

        stationUrls.put("Radio City","https://radiokrug.ru/radio/citykz/icecast.audio");
        stationIds.put("Radio City",6);

        stationUrls.put("QAZAQ RADIOSY","https://radio-streams.kaztrk.kz/qazradio/qazradio/icecast.audio");
        stationIds.put("QAZAQ RADIOSY",7);

        stationUrls.put("Radio Ice","http://onair.radioice.ru:8000/mp3_128");
        stationIds.put("Radio Ice",8);

        stationUrls.put("НАШЕ Радио","https://nashe1.hostingradio.ru/nashe-256");
        stationIds.put("НАШЕ Радио",9);

        stationUrls.put("Zhana FM","https://radiokrug.ru/radio/zhanafm/icecast.audio");
        stationIds.put("Zhana FM",10);

        stationUrls.put("Geometry Fm","https://music.geometryfm.ru/radio/8000/geometryfm128");
        stationIds.put("Geometry Fm",11);

        stationUrls.put("Авторадио","http://95.56.234.40:8080/AVTORADIO");
        stationIds.put("Авторадио",12);

        stationUrls.put("Energy FM","https://radiokrug.ru/radio/energykz/icecast.audio");
        stationIds.put("Energy FM",13);

        stationUrls.put("Радио NS","https://radiosolo.ru/radio/radions/icecast.audio");
        stationIds.put("Радио NS",14);

        stationUrls.put("Радио Бетельгейзе","http://sat.radio-betelgeuse.com:8000/live");
        stationIds.put("Радио Бетельгейзе",15);

        stationUrls.put("Starkids.fm","http://eu2.radioboss.fm/proxy/starkidsfm?mp=/stream");
        stationIds.put("Starkids.fm",16);

        stationUrls.put("Радио Тандем","https://a9.radioheart.ru:9013/RH20072");
        stationIds.put("Радио Тандем",17);

        stationUrls.put("Радио Орда","https://edge01.daitsuna.net/orda/orda/icecast.audio");
        stationIds.put("Радио Орда",18);

        stationUrls.put("Радио Свобода","http://rfe-channel-04.akacast.akamaistream.net/7/885/229654/v1/ibb.akacast.akamaistream.net/rfe_channel_04.mp3");
        stationIds.put("Радио Свобода",19);

        stationUrls.put("Юмор FM Казахстан","http://episodes.ne.fm/radio102");
        stationIds.put("Юмор FM Казахстан",20);

        stationUrls.put("Classic радиосы","https://radio-streams.kaztrk.kz/classic/classic/icecast.audio");
        stationIds.put("Classic радиосы",21);

        stationUrls.put("Радио Sana","http://46.105.180.202:8021/stream.ogg");
        stationIds.put("Радио Sana",22);

        stationUrls.put("Шалқар радиосы","https://radio-streams.kaztrk.kz/shalqar/shalqar/icecast.audio");
        stationIds.put("Шалқар радиосы",23);

        stationUrls.put("Астана радиосы","https://radio-streams.kaztrk.kz/astana/astana/icecast.audio");
        stationIds.put("Астана радиосы",24);

        stationUrls.put("Русское Радио Костанай","https://cp.t4radio.ru/radio/8000/rusradio_kostanai");
        stationIds.put("Русское Радио Костанай",25);

        stationUrls.put("Русское Радио Азия","https://radiosolo.ru/radio/rusradiokz/icecast.audio");
        stationIds.put("Русское Радио Азия",26);

        stationUrls.put("Жұлдыз FM","https://radiosolo.ru/radio/zhulduz/icecast.audio");
        stationIds.put("Жұлдыз FM",27);

        stationUrls.put("Lux FM","https://radiosolo.ru/radio/luxfmkz/icecast.audio");
        stationIds.put("Lux FM",28);

        stationUrls.put("Radio Bulbul","https://radiobulbul.stream.laut.fm/radiobulbul");
        stationIds.put("Radio Bulbul",29);

        stationUrls.put("Tengri FM","https://radiosolo.ru/radio/tengrifm/icecast.audio");
        stationIds.put("Tengri FM",30);

        stationUrls.put("Gakku FM","https://stream.gakku.tv/radio/recordfm_192.mp3");
        stationIds.put("Gakku FM",31);

        stationUrls.put("Радио Dala FM","https://radiosolo.ru/radio/dala/icecast.audio");
        stationIds.put("Радио Dala FM",32);

        stationUrls.put("Радио 7 Казахстан","https://listen2.myradio24.com/8334");
        stationIds.put("Радио 7 Казахстан",33);

        stationUrls.put("Радио Талап","https://streamingv2.shoutcast.com/talapuralsk");
        stationIds.put("Радио Талап",34);

        stationUrls.put("Радио ТМК","https://a4.radioheart.ru:9036/RH13170");
        stationIds.put("Радио ТМК",35);

        stationUrls.put("Boom Room","https://a5.radioheart.ru:8037/studio");
        stationIds.put("Boom Room",36);

        stationUrls.put("Радио Талап","https://streamingv2.shoutcast.com/talapuralsk");
        stationIds.put("Радио Талап",37);

        // Names come from the map keys, so each appears once. String's natural ordering compares
        // UTF-16 code units, so Latin names sort before Cyrillic ones.
        allStationNames.addAll(stationUrls.keySet());
        Collections.sort(allStationNames);

        stationTotal = allStationNames.size();

    }

    /**
     * Maps each row position j to the id of the station drawn in row j, using the current visible
     * list.
     */
    public void rebuildPositionMap()
    {
        positionIds.clear();

        for(int j=0;j<visibleUrls.size();j++)
        {
            String thisName = visibleStationNames.get(j);
            Integer thisId = stationIds.get(thisName);
            if(!positionIds.containsKey(j))
            {
                positionIds.put(j,thisId);
            }
        }

    }

    /**
     * Sets the shown flag first, then builds a two-button dialog. YES opens this app's store page
     * through a market URI, and a missing handler for that intent is swallowed. NO finishes the
     * activity.
     */
    public void showRateDialog()
    {
        rateDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Please rate this App!");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.brasavan.radio.kazakhstan"));
                    startActivity(i);
                }
                catch(Exception e)
                {

                }

            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Oncancel
                finish();
            }

        });

        builder.setIcon(R.drawable.icon);
        builder.show();

    }

    /**
     * Clones the master collections, so the later in-place clear in filterFavorites edits only the
     * copies and never the catalogue.
     */
    public void resetVisibleStations()
    {
        // resets visible stations/urls to full list
        visibleUrls = (HashMap<String,String>)stationUrls.clone();
        visibleStationNames = (ArrayList<String>)allStationNames.clone();
        visibleCount = visibleStationNames.size();
        rebuildPositionMap();
    }

    /**
     * Rebuilds the visible collections from favoriteIds. Example: ids [5, 1] give their two names
     * in sorted order and a visibleCount of 2. Clearing in place is only harmless because
     * visibleUrls is a separate map from stationUrls.
     */
    public void filterFavorites()
    {
        visibleUrls.clear();
        for(int j=0;j<favoriteIds.size();j++)
        {
            int thisId = favoriteIds.get(j);
            String thisStation = getStationName(thisId);
            Log.i("MENUCLICK ADD CURRENT",thisId+" "+thisStation);
            visibleUrls.put(thisStation,stationUrls.get(thisStation));
        }
        visibleStationNames.clear();
        visibleStationNames.addAll(visibleUrls.keySet());
        Collections.sort(visibleStationNames);
        visibleCount = visibleStationNames.size();
        rebuildPositionMap();
    }

    /**
     * Joins the ids with commas in list order; for example, [3, 12, 7] is written as "3,12,7".
     * MODE_PRIVATE replaces the old content, and an empty list writes an empty file.
     */
    public void saveFavorites()
    {
        String favoriteString = "";

        for(int i=0;i<favoriteIds.size();i++)
        {
            if(favoriteString.length()>0)
            {
                favoriteString+=",";
            }
            favoriteString += String.valueOf(favoriteIds.get(i));
        }
        Log.i("FAVORITE SAVE",favoriteString);

        try {

            FileOutputStream fileOutput = openFileOutput("favorites_kazradio", MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fileOutput);
            writer.write(favoriteString);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads one comma-separated line and replaces favoriteIds with its numbers; for example,
     * "3,12" gives [3, 12]. A missing file is created empty, and an empty or missing line leaves
     * the list unchanged.
     */
    public void loadFavorites()
    {
        Log.i("FAVORITE LOAD ","START");
        String favoriteString = "";

        try
        {
            FileInputStream fileInput = openFileInput("favorites_kazradio");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
            favoriteString = reader.readLine();
            reader.close();

        }
        catch(Exception e)
        {
            try {

                FileOutputStream fileOutput = openFileOutput("favorites_kazradio", MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(fileOutput);
                writer.write("");
                writer.flush();
                writer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.i("FAVORITE LOAD ","START 2");
        // readLine returns null for an empty file, hence the null check before splitting.
        if(favoriteString!=null&&favoriteString.length()>0) {
            Log.i("FAVORITE LOAD ", favoriteString +" "+favoriteString.length());
            String[] favoriteArray = favoriteString.split(",");
            // Cleared first, so loading again does not duplicate ids.
            favoriteIds.clear();
            for (int i = 0; i < favoriteArray.length; i++) {
                favoriteIds.add(Integer.parseInt(favoriteArray[i]));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers the rating dialog when the count read failed, the session lasted over 30 s and the
     * dialog has not been shown yet. Otherwise it moves the task to the back, which keeps the
     * activity and its playback alive instead of finishing it.
     */
    @Override
    public void onBackPressed(){

        // sessionStartMillis is set in onCreate, so the end time is normally taken here.
        if(sessionStartMillis!=0)
        {
            sessionEndMillis = System.currentTimeMillis();
        }

        // The difference is in milliseconds, so the 30000 threshold below is 30 seconds.
        int sessionMillis =(int)(sessionEndMillis - sessionStartMillis);

        Log.i("DAUER",""+sessionMillis);

        // launchCount == "" is true only while it still holds the initial literal, that is, after
        // a failed read.
        if(launchCount==""&&sessionMillis>30000&&!rateDialogShown)
        {
            showRateDialog();
        }
        else
        {
            moveTaskToBack(true);
        }

        exitRequested = true;
    }

    /**
     * Startup order matters. screenWidth and the station maps must exist before goToStartScreen
     * builds rows, and favorites must be loaded before the stars are drawn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        scheduleAdLoad();

        streamPlayer = StreamPlayer.getInstance(this);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // The lock stays held until onDestroy releases it.
        wifiLock.acquire();

        try{

        appBrainAd = InterstitialBuilder.create().setAdId(AdId.g).preload(this);

        }
        catch(Exception e)
        {}

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Read before any rows are built, because buildStationRows uses it for button widths.
        screenWidth =  displaymetrics.widthPixels;

        // session id
        generateSessionId();

        // session start
        sessionStartMillis = System.currentTimeMillis();

        try {
            // Wrapped because parseInt in updateLaunchCount can throw on unexpected file content.
            updateLaunchCount();
        }
        catch(Exception e){
        }

        // Must precede goToStartScreen, whose rows are built from these maps.
        loadStationData();

        loadFavorites();

        // Initial screen
        goToStartScreen();

    }

    /**
     * Each release sits in its own try, so one failure does not skip the others or
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        try {streamPlayer.release();} catch(Exception e){}
        try {wifiLock.release();} catch(Exception e){}
        try
        {
         // onStop has normally unregistered already, and the exception from a second unregister is
         // swallowed.
         EventBus.getDefault().unregister(this);
        }
        catch(Exception e)
        {

        }

        super.onDestroy();
    }

    /**
     * Resumes the player, then redraws the full list, so playingIndex restores the STOP button on
     * the playing row.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try { streamPlayer.resume(); } catch(Exception e) {}

        Log.i("RADIOLOG","RESUME");

        showAllStationsScreen();
    }

    /**
     * Registers with the default EventBus on each start; a registration failure is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            Log.i("RADIOLOG","Event Register");
            EventBus.getDefault().register(this);
        }
        catch(Exception e)
        {
            Log.i("RADIOLOG","Event Register Error");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart.
        try {EventBus.getDefault().unregister(this); } catch(Exception e) {}
    }

    /**
     * Math.random gives [0, 1), so the number lies in 1,000,000 to 1,999,999. For example, 0.25
     * yields "S1250000".
     */
    public void generateSessionId()
    {
        sessionId = "S"+String.valueOf((int)(Math.random()*1000000)+1000000);
    }

    /**
     * Posts a single favorite change off the UI thread. Only doInBackground does work, and the
     * other hooks are empty.
     */
    private class FavoriteSyncTask extends AsyncTask<Void, Void, Void>
    {
        // Copied when the task is created, so a later click cannot change what this task sends.
        private final int lastFavoriteId = RadioMain.this.lastFavoriteId;
        private final int addFlag = RadioMain.this.addFlag;
        private final int removeFlag = RadioMain.this.removeFlag;

        protected void onPreExecute()
        {

        }

        protected Void doInBackground(Void ... params)
        {
            // Runs on a worker thread, so the network call stays off the UI thread.
            return sendFavoriteUpdate(params);
        }

        protected void onProgressUpdate(Void ... values)
        {
            this.onProgressVoid(values);
        }

        protected void onProgressVoid(Void ... values)
        {

        }
        protected void onPostExecute(Void result)
        {
            finishTask(result);
        }
        protected void finishTask(Void result)
        {

        }
        /**
         * Sends radio_id, add and remove as a UTF-8 form POST; for example, adding id 9 sends
         * radio_id=9, add=1, remove=0. The response is ignored and every error is swallowed, so
         * the local favorite change stands either way.
         */
        private Void sendFavoriteUpdate(Void ... params)
        {
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    Log.i("FAVORITE LOG",""+lastFavoriteId+" "+addFlag+" "+removeFlag);

                    HttpPost httppost = new HttpPost("http://radio-stats.example/android/kazradiofavorite.php");
                    List<NameValuePair> data = new ArrayList<NameValuePair>(1);
                    data.add(new BasicNameValuePair("radio_id", ""+lastFavoriteId));
                    data.add(new BasicNameValuePair("add", ""+addFlag));
                    data.add(new BasicNameValuePair("remove", ""+removeFlag));

                    httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    httpclient.execute(httppost);

                }
                catch(ClientProtocolException e)
                {

                }
                catch(IOException e)
                {

                }
                finally
                {
                    // Runs after success or failure, releasing the connections of this per-task
                    // client.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            catch(Exception e)
            {

            }
            // The task has no result; onPostExecute receives null.
            return null;
        }

    }

}
