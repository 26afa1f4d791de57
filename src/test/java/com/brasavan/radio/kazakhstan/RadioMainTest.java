/*
 * Drives RadioMain in Robolectric by clicking its station table and checks the results in several
 * places: the rows' texts and background resources, RadioMain's static and package fields, and
 * StreamPlayer's private MediaPlayer read by reflection. It also checks lines logged under fixed
 * tags and files in app storage. reset clears the static play and ad state and registers both test
 * streams with ShadowMediaPlayer before each test. releasePlayer drops the player singleton and
 * stops the local HTTP server afterwards. The static helpers are shared with Launcher and assume
 * each row holds the star at child 0, a group whose first child is the name at child 1, and the
 * play button at child 2.
 */
package com.brasavan.radio.kazakhstan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioMainTest {

    /**
     * RadioMain must play exactly these URLs for these rows; reset registers media info under the
     * same data sources so ShadowMediaPlayer can prepare them.
     */
    static final String BUSINESS_FM = "https://kvs01.businessfm.kz/businessfm";
    static final String LUX_FM = "https://radiosolo.ru/radio/luxfmkz/icecast.audio";
    /** EventBus refuses RadioMain, which has no @Subscribe method, and says so at each unregister. */
    static final String UNREGISTERED = "Subscriber to unregister was not registered before: " + RadioMain.class;

    @Before
    public void reset() {
        // Static fields aren't reset by building a new activity, so each test starts with no
        // station playing (-1) and zeroed timestamps. A zero lastAdMillis lets the first play show
        // an interstitial.
        RadioMain.playingIndex = -1;
        RadioMain.playStartMillis = 0;
        RadioMain.playReportMillis = 0;
        RadioMain.lastAdMillis = 0;
        // An empty MediaInfo is enough for prepare and start to succeed on these sources; it is
        // added again before every test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BUSINESS_FM), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LUX_FM), new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Set only by receivePosts; it stays null in tests that expect no posts, which is why
     * releasePlayer checks it.
     */
    HttpServer statsServer;

    @After
    public void releasePlayer() {
        // release also nulls the singleton, so the next test gets a fresh StreamPlayer;
        // getInstance may create one here only to release it.
        StreamPlayer.getInstance(RuntimeEnvironment.getApplication()).release();
        if (statsServer != null) {
            statsServer.stop(0);
        }
    }

    /** Receives the favourite posts that reach this machine: stubs/hosts maps the server's name here. */
    BlockingQueue<String> receivePosts() throws IOException {
        // A blocking queue because the handler runs on the server's thread while the test thread
        // polls it with a timeout.
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Binding port 80 fails if the port is taken or not permitted, and then the test fails
        // before starting the activity; backlog 0 means the system default.
        statsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        statsServer.createContext("/android/kazradiofavorite.php", exchange -> {
            // Joins method, content type and body into one string, for example "POST
            // application/x-www-form-urlencoded; charset=UTF-8 radio_id=3&add=1&remove=0", so a
            // test compares the whole request at once.
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        statsServer.start();
        return posts;
    }

    static void writeFavorites(String ids) throws IOException {
        // MODE_PRIVATE overwrites the file, so the ids given are the whole saved list,
        // comma-separated.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("favorites_kazradio", Context.MODE_PRIVATE)) {
            out.write(ids.getBytes());
        }
    }

    static String file(String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(
                RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath()));
    }

    static ActivityController<RadioMain> start() {
        return Robolectric.buildActivity(RadioMain.class).setup();
    }

    static List<TableRow> rows(RadioMain activity) {
        // The station table is the first child of the backmain layout; every child of it must be a
        // TableRow or the cast throws.
        ViewGroup table = (ViewGroup) ((LinearLayout) activity.findViewById(R.id.backmain)).getChildAt(0);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add((TableRow) table.getChildAt(i));
        }
        return rows;
    }

    static String name(TableRow row) {
        return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    static TextView star(TableRow row) {
        return (TextView) row.getChildAt(0);
    }

    static TextView play(TableRow row) {
        return (TextView) row.getChildAt(2);
    }

    static TableRow row(RadioMain activity, String name) {
        for (TableRow row : rows(activity)) {
            if (name(row).equals(name)) {
                return row;
            }
        }
        // Failing with the name shows which station the layout lacked.
        throw new AssertionError("no row " + name);
    }

    static int drawable(TextView view) {
        // Returns the resource id the background was inflated from, which tests compare with
        // R.drawable ids to tell green from red buttons and grey from blue stars.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static List<String> playingRows(RadioMain activity) {
        List<String> playing = new ArrayList<>();
        for (TableRow row : rows(activity)) {
            // A row counts as playing whenever its button doesn't read PLAY; each entry reads like
            // "Business FM STOP".
            if (!play(row).getText().toString().equals("PLAY")) {
                playing.add(name(row) + " " + play(row).getText());
            }
        }
        return playing;
    }

    static MediaPlayer mediaPlayer() throws Exception {
        // Reads the private field by reflection; it gives null when nothing has played, after
        // stop, or after a failed play.
        Field field = StreamPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(StreamPlayer.getInstance(RuntimeEnvironment.getApplication()));
    }

    static long count(String tag, String message) {
        // Counts exact message matches among all lines logged under the tag so far, so tests
        // compare counts taken before and after an action.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void startShowsEveryStationSortedWithStarNameAndPlay() {
        RadioMain activity = start().get();

        List<TableRow> rows = rows(activity);
        // All 36 stations show, each idle with a green PLAY button and a grey star.
        assertEquals(36, rows.size());
        List<String> names = new ArrayList<>();
        for (TableRow row : rows) {
            names.add(name(row));
            assertEquals("PLAY", play(row).getText().toString());
            assertEquals(R.drawable.buttongreen, drawable(play(row)));
            assertEquals(R.drawable.stern40, drawable(star(row)));
        }
        // Natural String order compares UTF-16 code units, so Latin names sort before Cyrillic
        // ones: "Boom Room" is first and 14 names precede "Авторадио".
        assertEquals(names.stream().sorted().toList(), names);
        assertEquals("Boom Room", names.get(0));
        assertEquals("Авторадио", names.get(14));

        assertEquals(activity.typeface, ((TextView) activity.findViewById(R.id.menu_all)).getTypeface());
        assertEquals(activity.typeface, ((TextView) activity.findViewById(R.id.menu_fav)).getTypeface());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void playOpensTheStreamAndMarksTheRow() throws Exception {
        RadioMain activity = start().get();

        play(row(activity, "Business FM")).performClick();

        TextView button = play(row(activity, "Business FM"));
        assertEquals("STOP", button.getText().toString());
        assertEquals(R.drawable.buttonred, drawable(button));
        assertEquals(List.of("Business FM STOP"), playingRows(activity));
        // playingIndex is the station's place in RadioMain's list, not the row position: Lux FM
        // sorts into the first 14 rows yet has index 28.
        assertEquals(1, RadioMain.playingIndex);
        assertTrue(RadioMain.playStartMillis > 0);
        MediaPlayer player = mediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(BUSINESS_FM), ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource());
    }

    @Test
    public void aStreamThatFailsLeavesNoRowPlaying() throws Exception {
        // setDataSource throws this IOException for the Business FM source, so play fails before
        // the player starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BUSINESS_FM), new IOException("unreachable"));
        RadioMain activity = start().get();

        play(row(activity, "Business FM")).performClick();

        TextView button = play(row(activity, "Business FM"));
        assertEquals("PLAY", button.getText().toString());
        assertEquals(R.drawable.buttongreen, drawable(button));
        assertEquals(List.of(), playingRows(activity));
        assertEquals(-1, RadioMain.playingIndex);
        // After the failure StreamPlayer holds no player.
        assertNull(mediaPlayer());
    }

    @Test
    public void stopEndsTheStreamAndReportsTheDurationOnce() throws Exception {
        RadioMain activity = start().get();
        TextView button = play(row(activity, "Business FM"));
        button.performClick();
        MediaPlayer player = mediaPlayer();
        // Moves the start back 150 s; the expected value 2 equals 150000 / 60000 in integer
        // division.
        RadioMain.playStartMillis -= 150000;

        button.performClick();

        assertEquals("PLAY", button.getText().toString());
        assertEquals(R.drawable.buttongreen, drawable(button));
        assertEquals(-1, RadioMain.playingIndex);
        // The player captured before stop must have left the STARTED state once stop released it.
        assertFalse(((ShadowMediaPlayer) Shadow.extract(player)).getState() == ShadowMediaPlayer.State.STARTED);
        assertNull(mediaPlayer());
        // A second stop with no player must not add a report, hence the count of exactly 1.
        StreamPlayer.getInstance(activity).stop();
        assertEquals(1, count("AppBrain", "event duration2=2"));
    }

    @Test
    public void playOnAnotherRowSwitchesTheStation() throws Exception {
        RadioMain activity = start().get();
        play(row(activity, "Business FM")).performClick();

        play(row(activity, "Lux FM")).performClick();

        assertEquals(List.of("Lux FM STOP"), playingRows(activity));
        // Lux FM's index is 28 and only its row shows STOP, so the first station was stopped by
        // the switch.
        assertEquals(28, RadioMain.playingIndex);
        assertEquals(DataSource.toDataSource(LUX_FM), ((ShadowMediaPlayer) Shadow.extract(mediaPlayer())).getDataSource());
    }

    @Test
    public void favoritesShowsOnlyFavoriteStationsAndAllShowsEveryStation() throws Exception {
        // Ids 3, 12, 27 and 1 map to the four names asserted below, which show in name order, not
        // file order.
        writeFavorites("3,12,27,1");
        RadioMain activity = start().get();
        // Playing first checks that the STOP mark survives the rebuilt favourites list.
        play(row(activity, "Business FM")).performClick();

        ((TextView) activity.findViewById(R.id.menu_fav)).performClick();

        List<String> names = new ArrayList<>();
        for (TableRow row : rows(activity)) {
            names.add(name(row));
            assertEquals(R.drawable.stern_blue40, drawable(star(row)));
        }
        assertEquals(List.of("Business FM", "Авторадио", "Дорожное радио", "Жұлдыз FM"), names);
        assertEquals(List.of("Business FM STOP"), playingRows(activity));

        ((TextView) activity.findViewById(R.id.menu_all)).performClick();
        // Switching back to all rebuilds the full 36 rows.
        assertEquals(36, rows(activity).size());
    }

    /** Clicks the star of Дорожное радио (id 3) with the given saved favourites. */
    void clickStar(String savedIds, int star, String savedAfter, String post) throws Exception {
        BlockingQueue<String> posts = receivePosts();
        writeFavorites(savedIds);
        RadioMain activity = start().get();

        star(row(activity, "Дорожное радио")).performClick();

        assertEquals(star, drawable(star(row(activity, "Дорожное радио"))));
        // An added id is appended ("12" becomes "12,3"); a removed id leaves the rest in order
        // ("3,12" becomes "12").
        assertEquals(savedAfter, file("favorites_kazradio"));
        // The post arrives on another thread, so poll waits up to 10 s; a timeout gives null and
        // fails the comparison.
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 " + post, posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aGreyStarAddsTheFavoriteAndPostsTheUpdate() throws Exception {
        clickStar("12", R.drawable.stern_blue40, "12,3", "radio_id=3&add=1&remove=0");
    }

    @Test
    public void aBlueStarRemovesTheFavoriteAndPostsTheUpdate() throws Exception {
        clickStar("3,12", R.drawable.stern40, "12", "radio_id=3&add=0&remove=1");
    }

    @Test
    public void favoritesComeBackOnANewStart() {
        // Starts with no favourites file; the click must write one that the next start reads back.
        ActivityController<RadioMain> first = start();
        star(row(first.get(), "Дорожное радио")).performClick();
        // Taking the first activity through destroy proves the favourite was saved rather than
        // held in memory.
        first.pause().stop().destroy();

        RadioMain activity = start().get();

        assertEquals(R.drawable.stern_blue40, drawable(star(row(activity, "Дорожное радио"))));
        ((TextView) activity.findViewById(R.id.menu_fav)).performClick();
        assertEquals(1, rows(activity).size());
        assertEquals("Дорожное радио", name(rows(activity).get(0)));
    }

    @Test
    public void adsShowABannerPerScreenAndAnInterstitialAtMostEveryFiveMinutes() {
        RadioMain activity = start().get();
        long banners = count("Ads", "banner requested");
        ((TextView) activity.findViewById(R.id.menu_fav)).performClick();
        assertEquals(banners + 1, count("Ads", "banner requested"));
        ((TextView) activity.findViewById(R.id.menu_all)).performClick();
        // Runs main-looper tasks posted with delays of up to 300 ms before taking the request
        // baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        long requests = count("Ads", "interstitial requested");

        play(row(activity, "Business FM")).performClick();
        // lastAdMillis is 0, so the first play shows the interstitial. InterstitialAd's show calls
        // onAdClosed at once, and that leads to a new load request, counted as requests + 1.
        assertEquals(1, count("Ads", "interstitial shown"));
        assertEquals(requests + 1, count("Ads", "interstitial requested"));

        play(row(activity, "Lux FM")).performClick();
        // A second play right after the first is within five minutes of it, so no interstitial of
        // either kind shows.
        assertEquals(1, count("Ads", "interstitial shown"));
        assertEquals(0, count("AppBrain", "interstitial shown"));
    }

    @Test
    public void anInterstitialThatIsNotLoadedGivesWayToAppBrain() throws Exception {
        RadioMain activity = start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Field interstitial = RadioMain.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        // A new InterstitialAd reports isLoaded false until loadAd is called, so play must fall
        // back to AppBrain's interstitial.
        interstitial.set(activity, new InterstitialAd(activity));
        long preloads = count("AppBrain", "interstitial preloaded");

        play(row(activity, "Business FM")).performClick();

        assertEquals(0, count("Ads", "interstitial shown"));
        assertEquals(1, count("AppBrain", "interstitial shown"));
        // The fallback also preloads the next AppBrain interstitial.
        assertEquals(preloads + 1, count("AppBrain", "interstitial preloaded"));
    }

    @Test
    public void resumeRestartsTheStreamAndRebuildsAllStations() throws Exception {
        ActivityController<RadioMain> controller = start();
        RadioMain activity = controller.get();
        play(row(activity, "Lux FM")).performClick();
        ((TextView) activity.findViewById(R.id.menu_fav)).performClick();
        // Pausing the player directly leaves StreamPlayer holding a player that isn't playing,
        // which resume restarts.
        mediaPlayer().pause();

        controller.pause().resume();

        assertTrue(mediaPlayer().isPlaying());
        // Resume rebuilds all 36 rows although the favourites view was shown, keeping Lux FM
        // marked.
        assertEquals(36, rows(activity).size());
        assertEquals(List.of("Lux FM STOP"), playingRows(activity));
    }

    @Test
    public void lifecycleHoldsWifiUsesTheBusAndReleasesThePlayerAndWifi() throws Exception {
        // Only create has run, so the wifi lock is already held from onCreate.
        ActivityController<RadioMain> controller = Robolectric.buildActivity(RadioMain.class).create();
        RadioMain activity = controller.get();
        assertTrue(activity.wifiLock.isHeld());
        StreamPlayer player = StreamPlayer.getInstance(activity);

        controller.start();
        // start tries to register with the bus and logs this error once under RADIOLOG.
        assertEquals(1, count("RADIOLOG", "Event Register Error"));
        controller.resume().pause().stop();
        // stop unregisters once; destroy unregisters again, so the count grows to 2.
        assertEquals(1, count("EventBus", UNREGISTERED));
        controller.destroy();
        assertEquals(2, count("EventBus", UNREGISTERED));
        // destroy releases the wifi lock.
        assertFalse(activity.wifiLock.isHeld());

        // destroy released StreamPlayer, which cleared the singleton, so getInstance creates a
        // different one.
        assertNotSame(player, StreamPlayer.getInstance(activity));
    }

    @Test
    public void theLaunchCountStartsAtOneAndGrowsWithEachStart() throws Exception {
        // The count file holds the number of starts as text: "1" after the first start, "2" after
        // the second.
        start().pause().stop().destroy();
        assertEquals("1", file("kazradio_count"));

        start().pause().stop().destroy();
        assertEquals("2", file("kazradio_count"));
    }

    @Test
    public void backOnAFirstStartAfterThirtySecondsAsksForARating() {
        RadioMain activity = start().get();
        assertTrue(activity.sessionStartMillis > 0);
        // 31 s is just past the 30 s threshold; the next test uses 29 s to stay below it.
        activity.sessionStartMillis -= 31000;

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please rate this App!", shadowOf(dialog).getTitle().toString());
        // The positive button opens the store page for the app's package and leaves the activity
        // running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.brasavan.radio.kazakhstan",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // Clearing the flag lets back show the dialog again; the negative button then finishes the
        // activity instead of moving it to the back.
        activity.rateDialogShown = false;
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWithinThirtySecondsOrOnALaterStartMovesTheAppToTheBackground() {
        RadioMain first = start().get();
        first.sessionStartMillis -= 29000;
        first.onBackPressed();
        assertTrue(shadowOf(first).isTaskMovedToBack());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second start in the same test raises the launch count to 2, so even after 31 s back
        // shows no dialog.
        RadioMain later = start().get();
        later.sessionStartMillis -= 31000;
        later.onBackPressed();
        assertTrue(shadowOf(later).isTaskMovedToBack());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
