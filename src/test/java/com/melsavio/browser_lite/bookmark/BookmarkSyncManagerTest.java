/*
 * Drives bookmark sync end to end under Robolectric against a LocalServer that is started once for
 * the class. Each test creates an account or logs in through the real account pages, then runs a
 * BookmarkSyncManager. It checks the listener result, the stored version preference, the local
 * bookmark tree and what the server holds. The helpers share mutable state: the login listener
 * sets loggedIn, and the sync listeners append to results. waitUntil polls by sleeping and
 * advancing the main looper. setUp must run first because it registers the content provider and
 * initialises config and the bookmark database. tearDown logs the change tracker out and destroys
 * the model.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.login.LoginListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.ui.IdentifyCodeFragment;
import com.melsavio.account.ui.PasswordFragment;
import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.util.AppConfig;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.UploadRequest;
import com.melsavio.server.AccountEndpoints;
import com.melsavio.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncManagerTest {
    private Context context;
    private BookmarkManager model;
    private BookmarkId mobile;
    private String email;
    private UserInfo loggedIn;
    /**
     * Each sync listener from newSync appends "success errorCode", for example "true 0". JUnit 4
     * builds a new test instance per method, so the list starts empty in every test.
     */
    private final List<String> results = new ArrayList<String>();

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserProviderContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        AppConfig.initConfig(context);
        model = BookmarkManager.getInstance(context);
        model.initBookmarkDb();
        mobile = model.getMobileFolderId();
        // A random eight-character suffix gives each test its own address, so registrations
        // against the shared server don't reuse an account made by another test.
        email = "pad" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    @After
    public void tearDown() {
        // The tracker is logged out and destroyed before the model is destroyed, so no tracker
        // state carries into the next test's fresh database.
        BookmarkChangeTracker tracker = BookmarkChangeTracker.getInstance(context, model);
        tracker.onLogOut();
        tracker.onDestroy();
        model.destroy();
    }

    /** Opens the account pages the way the wrench menu hosts them. */
    private void startLogin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binding into the activity's content view makes the account pages real views, so page()
        // can find them and clicks on them reach their listeners.
        LoginManager.getInstance().bindView(activity, (ViewGroup) activity.findViewById(android.R.id.content));
        // Cleared so the later waitUntil(loggedIn != null) waits for this login and not one from
        // an earlier call.
        loggedIn = null;
        LoginManager.getInstance().startLogin(activity, new LoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                loggedIn = userInfo;
            }

            @Override
            public void onLoginFail(String errorMsg) {
            }
        });
        // Runs the work posted while the first account page opens, so it is on screen before the
        // caller looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View page() {
        // The pages are stacked inside the first child of the base view; the last child is the
        // page most recently shown, which waitUntil checks by type.
        ViewGroup accountView = (ViewGroup) LoginManager.getInstance().getBaseView(context).getChildAt(0);
        return accountView.getChildAt(accountView.getChildCount() - 1);
    }

    private void enter(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
    }

    private void click(View button) {
        // performClick returns true only when a click listener handled the click, so a missing or
        // disabled button fails the test here instead of later.
        assertTrue(button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's first login: registers the email account through the account pages. */
    private UserInfo register() throws Exception {
        startLogin();
        click(page().findViewById(IdRes.register_btn));
        click(page().findViewById(IdRes.register_email_tab));
        enter(IdRes.register_email_username, "Pad user");
        enter(IdRes.register_email_edit, email);
        click(page().findViewById(IdRes.register_email_send_identify_code));
        // The send-code button opens a confirmation dialog, and the code request only goes ahead
        // after its right button is clicked.
        click(ShadowDialog.getLatestDialog().findViewById(IdRes.varify_dialog_right_btn));
        waitUntil(() -> page() instanceof IdentifyCodeFragment);
        // The local server's AccountEndpoints hands back the code it issued for this address,
        // standing in for reading the email.
        enter(IdRes.identify_code_edittext, AccountEndpoints.codeSentTo(email));
        click(page().findViewById(IdRes.identify_code_next_step_btn));
        waitUntil(() -> page() instanceof PasswordFragment);
        enter(IdRes.password_fragment_input_pw, "secret1");
        enter(IdRes.password_fragment_input_confirm_pw, "secret1");
        click(page().findViewById(IdRes.password_fragment_finish_btn));
        // The success callback arrives asynchronously after the password page finishes, so this
        // waits for it instead of returning early.
        waitUntil(() -> loggedIn != null);
        return loggedIn;
    }

    /** Logs the registered user in again on the login page, which gives a new token. */
    private void logIn() throws Exception {
        startLogin();
        enter(IdRes.login_account, email);
        enter(IdRes.login_password, "secret1");
        click(page().findViewById(IdRes.login_btn));
        // Relies on startLogin having reset loggedIn; a new token replaces the one from register.
        waitUntil(() -> loggedIn != null);
    }

    private BookmarkSyncManager newSync() {
        // The listener added next records every finish, so callers wait with waitForResult and
        // then compare the whole results list.
        BookmarkSyncManager sync = new BookmarkSyncManager(context, model, true);
        sync.addListener(new BookmarkSyncManager.SyncListener() {
            @Override
            public void onFinished(Boolean success, int errorCode, String errorMessage) {
                results.add(success + " " + errorCode);
            }
        });
        return sync;
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // Each round sleeps 10 ms of real time for background threads and advances the looper 50
        // ms for posted tasks. At most 400 rounds run, about 4 s real and 20 s looper time.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more, so the test fails if it never became true within the
        // 400 rounds.
        assertTrue(done.call());
    }

    private void waitForResult() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    /** Calls the bookmark server with the current user's token, through the SDK client. */
    private JSONObject server(String api, final String content) throws Exception {
        UploadRequest request = new UploadRequest();
        request.mAPI = api;
        // The request body comes from JsonBuilder.toJsonString with the given content added as a
        // "content" field. The checked exception from put is rethrown unchecked because addExtras
        // can't declare it.
        request.mSendData = new JsonBuilder() {
            @Override
            protected void addExtras(JSONObject object) {
                try {
                    object.put("content", content);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.toJsonString(context).getBytes();
        // The current user's token goes in a Bearer Authorization header, so the request fails if
        // no user is logged in.
        request.mHeader = Collections.singletonMap("Authorization",
                "Bearer " + LoginManager.getInstance().getCurrentUserInfo(context).token);
        HttpResponse response = UpdateHttpClient.update(request);
        // The raw response bytes are parsed as a JSON object, from which callers read "version"
        // and "content".
        return new JSONObject(new String(response.mRetData));
    }

    private List<String> titles(BookmarkId folder) {
        List<String> titles = new ArrayList<String>();
        // The logout runs on its own thread, so a child may go while the list is read.
        for (BookmarkId id : model.getChildIDs(folder, true, true)) {
            BookmarkNode node = model.getBookmarkById(id);
            titles.add(node == null ? null : node.getTitle());
        }
        return titles;
    }

    private int storedVersion() {
        // Returns -1 when no version is stored, which is what a logout without keeping the
        // bookmarks leaves behind.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("current_bookmarks_version_key", -1);
    }

    @Test
    public void theFirstLoginUploadsTheLocalBookmarksAndFolders() throws Exception {
        // The bookmarks are added before the account exists, so the first sync must upload what
        // was created while logged out.
        model.addBookmark(mobile, 0, "Pad site", "http://pad.example/");
        BookmarkId trips = model.addFolder(mobile, 1, "Trips");
        model.addBookmark(trips, 0, "Rome Trip", "http://rome.example/");
        register();

        newSync().onLogin();
        waitForResult();

        assertEquals(Arrays.asList("true 0"), results);
        // After the first upload, both the local preference and the server record version 1.
        assertEquals(1, storedVersion());
        JSONObject held = server("/v1/bookmark/content", "");
        assertEquals(1, held.getInt("version"));
        // Another device reads the folder with what it holds.
        String file = new File(context.getCacheDir(), "server_copy").getPath();
        // The downloaded content is written to a file and parsed by a fresh BookmarksSyncHelper,
        // as another device would read it.
        BookmarkSyncManager.saveToFile(file, held.getString("content"));
        BookmarksSyncHelper otherDevice = new BookmarksSyncHelper();
        otherDevice.initFromFile(file);
        BookmarkTree pad = otherDevice.getPadTree();
        assertNotNull(pad.findNode(pad.getRootNode(), "Pad site", "http://pad.example/", false));
        // The folder is found by its path: the pad tree's root title and then "Trips". Its first
        // child must be the nested bookmark.
        BookmarkTree.TreeNode folder = pad.findNodeByPath(Arrays.asList(pad.getRootNode().mTitle, "Trips"));
        assertEquals("Rome Trip", folder.mChildren.get(0).mTitle);
    }

    @Test
    public void aNewerServerFileIsMergedThenUploaded() throws Exception {
        // The user uploads from the phone, then logs in on the pad, which gets a new token.
        String firstToken = register().token;
        BookmarksSyncHelper otherDevice = new BookmarksSyncHelper();
        BookmarkTree pad = otherDevice.getPadTree();
        // Builds a server file by hand with a pad tree holding "Pad old" and a phone tree holding
        // "Phone site".
        pad.addNode("Pad old", "http://pad-old.example/", false,
                pad.createRootNode(BookmarkManager.PAD_BOOKMARKS_FOLDER_NAME, "", true));
        BookmarkTree phone = otherDevice.getPhoneTree();
        phone.addNode("Phone site", "http://phone.example/", false,
                phone.createRootNode(BookmarkManager.PHONE_BOOKMARKS_FOLDER_NAME, "", true));
        String file = new File(context.getCacheDir(), "phone_upload").getPath();
        // The second argument is a JSON array with one tile object, so the merge also carries
        // new-tab tiles.
        otherDevice.saveToFile(file, new JSONArray().put(new JSONObject().put("title", "Tile")
                .put("url", "http://tile.example/").toString()).toString(), "");
        // Uploading this file to an empty account gives version 1, so the later sync meets a
        // server copy it hasn't seen.
        assertEquals(1, server("/v1/bookmark/update", BookmarkSyncManager.readFromFile(file)).getInt("version"));
        model.addBookmark(mobile, 0, "Pad new", "http://pad-new.example/");
        logIn();
        assertNotEquals(firstToken, LoginManager.getInstance().getCurrentUserInfo(context).token);

        newSync().onLogin();
        waitForResult();

        assertEquals(Arrays.asList("true 0"), results);
        // The merged mobile folder keeps the server's pad bookmark first, then the local one. The
        // phone tree becomes a folder at index 2.
        assertEquals(Arrays.asList("Pad old", "Pad new", BookmarkManager.PHONE_BOOKMARKS_FOLDER_NAME), titles(mobile));
        BookmarkId fromPhone = model.getChildAt(mobile, 2);
        assertEquals(Arrays.asList("Phone site"), titles(fromPhone));
        // Merging and uploading again moves the version from 1 to 2.
        assertEquals(2, storedVersion());
        List<String> tiles = new ArrayList<String>();
        for (NtpDao.NtpItem item : NtpDao.getNtpList(context)) {
            tiles.add(item.mUrl);
        }
        assertTrue(tiles.contains("http://tile.example/"));
        String held = server("/v1/bookmark/content", "").getString("content");
        // The server copy now holds both the local pad bookmark and the phone bookmark.
        assertTrue(held.contains("pad-new.example") && held.contains("phone.example"));
    }

    @Test
    public void loggingOutWithoutKeepingRestoresThePreLoginBookmarks() throws Exception {
        model.addBookmark(mobile, 0, "Before login", "http://before.example/");
        register();
        BookmarkSyncManager sync = newSync();
        sync.onLogin();
        waitForResult();
        model.addBookmark(mobile, 0, "While logged in", "http://during.example/");

        UserInfo user = (UserInfo) UserInfoStore.readUserInfo(context);
        // The stored user is cleared before onLogout, and the saved copy is passed in, as a real
        // logout leaves no current user.
        UserInfoStore.clearUserInfo(context);
        sync.onLogout(user);

        // Logout runs on its own thread, so this polls until only the bookmark from before login
        // is left. The one added while logged in must be gone.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(mobile).equals(Arrays.asList("Before login"));
            }
        });
        assertEquals(-1, storedVersion());
    }

    @Test
    public void anExpiredTokenAsksForANewLogin() throws Exception {
        UserInfo user = register();
        // A negative expiry time stores the token as already expired, so forceCheck has to report
        // the need for a new login.
        user.tokenExpireTime = -1;
        UserInfoStore.saveUserInfo(context, user);

        newSync().forceCheck();
        waitForResult();

        assertEquals(Arrays.asList("false " + BookmarkSyncManager.ERROR_CODE_NEED_RELOGIN), results);
    }

    @Test
    public void theStartCheckRunsOnlyWhenTheLastOneIsOverEightHoursOld() throws Exception {
        register();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Recording the last check as now means askToCheck must stay silent.
        prefs.edit().putLong(BookmarkSyncManager.SP_KEY_LASTTIME_BOOKMARK, System.currentTimeMillis()).commit();
        BookmarkSyncManager sync = newSync();

        sync.askToCheck();
        // 150 rounds give about 1.5 s real and 7.5 s looper time for a check that must not report.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(results.isEmpty());

        prefs.edit().putLong(BookmarkSyncManager.SP_KEY_LASTTIME_BOOKMARK,
                System.currentTimeMillis() - 9 * 60 * 60 * 1000L).commit();
        sync.askToCheck();
        waitForResult();
        assertEquals(Arrays.asList("true 0"), results);
    }
}
