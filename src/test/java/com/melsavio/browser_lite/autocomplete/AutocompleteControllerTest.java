/*
 * Tests autocomplete: sorting typed text into URL or search, switching the default search engine,
 * answers from a local suggest service, recorded search history and prepopulated sites. A
 * LocalServer is started once per class and seeded over HTTP with three phrases before any test
 * runs. Each test builds a bare activity, sets the engine manager's default, and registers a
 * listener that replaces received with each delivered batch, so find only looks at the newest
 * batch. Answers arrive from background work, so waitFor polls by advancing the main looper and
 * sleeping.
 */
package com.melsavio.browser_lite.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AutocompleteControllerTest {

    private AutocompleteController controller;
    private final List<AutocompleteMatch> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer server = LocalServer.start();
        // The phrases are posted one per line to /suggest/phrases, and a 200 response confirms the
        // server accepted them.
        HttpURLConnection post = (HttpURLConnection) new URL(server.host() + "/suggest/phrases").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("melsavio browser\nmelsavio news\nweather".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchEngineManager.getInstance().onCreate(activity);
        // Setting the default here gives every test the same starting engine, since one test
        // switches it.
        SearchEngineManager.getInstance().setDefaultSearchEngine("baidu.com");
        controller = AutocompleteController.getInstance();
        controller.onCreate(activity);
        controller.addSuggestionsReceivedListener(results -> {
            // Clearing first makes received hold only the newest batch rather than every batch so
            // far.
            received.clear();
            received.addAll(results);
        });
    }

    @After
    public void tearDown() {
        // The controller comes from getInstance, so it is destroyed after each test before the
        // next setUp calls onCreate on it again.
        controller.onDestroy();
    }

    /**
     * Up to 200 rounds, each advancing the main looper 50 ms and sleeping 20 ms of real time,
     * about 4 s of wall time in all; the final assert makes a timeout fail the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private AutocompleteMatch find(AutocompleteType type, String displayText) {
        for (AutocompleteMatch match : received) {
            if (match.getType() == type && displayText.equals(match.getDisplayText())) {
                return match;
            }
        }
        return null;
    }

    @Test
    public void classifyTellsUrlsFromSearches() {
        AutocompleteMatch url = controller.classify(" example.com ");
        assertEquals(AutocompleteType.TYPED_URL, url.getType());
        assertEquals("http://example.com", url.getUrl());
        assertEquals(AutocompleteScores.SCORE_TYPED_URL, url.getRelevance());

        AutocompleteMatch search = controller.classify("hello world");
        assertEquals(AutocompleteType.SEARCH_KEYWORD, search.getType());
        // Spaces in the query become plus signs: "hello world" is sent as wd=hello+world.
        assertEquals("https://www.baidu.com/s?ie=utf-8&wd=hello+world", search.getUrl());
    }

    @Test
    public void aSloppySchemeIsMendedOnlyAtTheStart() {
        AutocompleteMatch url = controller.classify("http:/a.example/?next=http://b.example/");
        assertEquals(AutocompleteType.TYPED_URL, url.getType());
        assertEquals("http://a.example/?next=http://b.example/", url.getUrl());
    }

    @Test
    public void defaultEngineChoiceIsUsedForSearches() {
        List<String> told = new ArrayList<>();
        SearchEngineManager.getInstance().addSearchEnginesChangeCallBack(engine -> told.add(engine.getKeyword()));
        SearchEngineManager.getInstance().setDefaultSearchEngine("google.com");
        // An unknown keyword is ignored: the callback fires once, for the real change, and the
        // default stays on the previous engine.
        SearchEngineManager.getInstance().setDefaultSearchEngine("no-such-engine.com");

        assertEquals(1, told.size());
        assertEquals("google.com", SearchEngineManager.getInstance().getDefaultSearchEngine().getKeyword());
        // Non-ASCII query text is percent-encoded as its UTF-8 bytes.
        assertEquals("https://www.google.com/search?ie=utf-8&q=%E4%BD%A0%E5%A5%BD",
                controller.classify("你好").getUrl());
    }

    @Test
    public void suggestServiceAnswersRankBelowTheTypedSearch() throws Exception {
        // The input is mixed case, yet the lowercase seeded phrases are matched.
        controller.start("Melsavio", false);
        waitFor(() -> find(AutocompleteType.SEARCH_SUGGEST, "melsavio news") != null);

        // The typed search itself comes first, ahead of every server answer.
        assertEquals(AutocompleteType.SEARCH_KEYWORD, received.get(0).getType());
        AutocompleteMatch first = find(AutocompleteType.SEARCH_SUGGEST, "melsavio browser");
        // The first server phrase scores SCORE_SEARCH_SUGGEST - 1 and is turned into a search URL
        // on the default engine.
        assertEquals(AutocompleteScores.SCORE_SEARCH_SUGGEST - 1, first.getRelevance());
        assertEquals("https://www.baidu.com/s?ie=utf-8&wd=melsavio+browser", first.getUrl());
        // A seeded phrase that does not match the typed text is not offered.
        assertEquals(null, find(AutocompleteType.SEARCH_SUGGEST, "weather"));
    }

    @Test
    public void recordedSearchIsOfferedAgainWhateverTheCase() throws Exception {
        AutocompleteMatch search = controller.classify("Rainy Days");
        // Navigating to a classified search records it, and the history match is already offered
        // by the next start.
        controller.onSuggestionNavigate(search);

        // Uppercase "RAINY" still finds "Rainy Days", and the match keeps the recorded URL.
        controller.start("RAINY", false);
        AutocompleteMatch again = find(AutocompleteType.SEARCH_HISTORY, "Rainy Days");
        assertNotNull(again);
        assertEquals(search.getUrl(), again.getUrl());

        // The provider row is written in the background, so the query is repeated each round until
        // exactly one row titled "Rainy Days" exists.
        waitFor(() -> {
            Cursor c = activityContext().getContentResolver().query(
                    BrowserProviderContract.SearchesContract.CONTENT_URI, null, "title=?",
                    new String[]{"Rainy Days"}, null);
            boolean stored = c != null && c.getCount() == 1;
            if (c != null) {
                c.close();
            }
            return stored;
        });
    }

    @Test
    public void titleContainsMatchRanksAsTitleMatch() throws Exception {
        // The prepopulated sites load 500 ms after onCreate.
        waitFor(() -> {
            // start is called again on each round because matches only come from a start issued
            // after the sites have loaded.
            controller.start("度", false);
            return find(AutocompleteType.PREPOPULATED_URL, "百度") != null;
        });
        int relevance = find(AutocompleteType.PREPOPULATED_URL, "百度").getRelevance();
        // A title that contains the typed text gives a positive score that isTitleMatch accepts.
        assertTrue(relevance > 0 && AutocompleteScores.isTitleMatch(relevance));
    }

    /**
     * The searches query goes through the application's resolver, not the test activity's.
     */
    private static android.content.Context activityContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
