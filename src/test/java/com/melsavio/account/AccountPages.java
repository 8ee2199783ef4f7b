/*
 * Test fixture that mounts the account screens in a bare Robolectric activity through the
 * LoginManager singleton. It records what the listeners report: the last user logged in, the last
 * user logged out and a count of back-home calls. Tests reach the screens through top(), which
 * finds the topmost page and asserts that it hides the pages beneath it, and through click, type
 * and text. Steps that wait on the server use waitFor or settle, which advance the main looper
 * while real time passes. registerByEmail chains these steps into a full sign-up.
 */
package com.melsavio.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.account.login.BackHomeListener;
import com.melsavio.account.login.LoginListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.login.LogoutListener;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.ui.IdentifyCodeFragment;
import com.melsavio.account.ui.PasswordFragment;
import com.melsavio.server.AccountEndpoints;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: hosts the account pages the way the wrench menu does (LoginManager's base view in
 * the window, its back, logout and login listeners) and drives them as a user would.
 */
class AccountPages {
    /**
     * Field initializers run before the constructor, so this activity already exists when the
     * constructor binds the views to it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UserInfo loggedIn;
    UserInfo loggedOut;
    /**
     * Counts calls rather than storing a flag, so a test can compare values taken before and after
     * a step.
     */
    int backHome;

    final LoginListener loginListener = new LoginListener() {
        @Override
        public void onLoginSuccess(UserInfo userInfo) {
            loggedIn = userInfo;
        }

        @Override
        public void onLoginFail(String errorMsg) {
        }
    };

    AccountPages() {
        // Cleared before binding, because a cached root would still point at an earlier test's
        // data directories.
        clearFileProviderRoots();
        // Binds to the window's content frame, so the account pages are laid out over the whole
        // activity.
        LoginManager.getInstance().bindView(activity, (ViewGroup) activity.findViewById(android.R.id.content));
        LoginManager.getInstance().setBackHomeListener(new BackHomeListener() {
            @Override
            public void onBack() {
                backHome++;
            }
        });
        LoginManager.getInstance().setLogoutClickListener(new LogoutListener() {
            @Override
            public void onLogoutClick(UserInfo userInfo) {
                loggedOut = userInfo;
                // The user is recorded before logging out, so tests can see who was logged out;
                // the logout call here is what ends the session when the logout button is used.
                userInfo.logout(activity);
            }
        });
    }

    /**
     * FileProvider keeps the roots of each authority in a static cache, while every Robolectric
     * test gets new data directories.
     */
    private static void clearFileProviderRoots() {
        try {
            // Reads a private static field by name through reflection; if the field is missing the
            // lookup throws, and the test fails with an AssertionError.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String newEmail() {
        // Eight hex characters from a random UUID, so each test uses an address that earlier tests
        // have not registered.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** The page on top of the account page stack, which hides the pages under it. */
    @SuppressWarnings("unchecked")
    <T extends View> T top() {
        // The base view's first child holds the page stack, and its last child is the page drawn
        // on top.
        ViewGroup accountView = (ViewGroup) LoginManager.getInstance().getBaseView(activity).getChildAt(0);
        ViewGroup page = (ViewGroup) accountView.getChildAt(accountView.getChildCount() - 1);
        Drawable background = page.getChildAt(0).getBackground();
        // Only an opaque background on the page's first child guarantees that the pages below
        // cannot show through.
        assertTrue("the pages under it show through",
                background != null && background.getOpacity() == PixelFormat.OPAQUE);
        return (T) page;
    }

    void waitFor(BooleanSupplier condition) {
        // Runs at most 400 rounds, each advancing the looper clock by 50 ms (about 20 s in all)
        // and sleeping 10 ms of real time so background requests can deliver their replies.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a timeout fails with "timed out" instead of
        // passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the requests that were started finish. */
    void settle() {
        // Waits a fixed 20 rounds with no condition: 1 s of looper time and at least 0.5 s of real
        // time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        View view = top().findViewById(id);
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here.
        assertTrue(view.performClick());
        // Idling after the click lets work posted by the click, such as adding a page, finish
        // before the next step.
        idle();
    }

    void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog on top. */
    void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Same check as click, but on the newest dialog rather than the top page.
        assertTrue(dialog.findViewById(id).performClick());
        idle();
    }

    /** Confirms the code dialog, waits for the code page and enters the code that was sent. */
    void confirmAndEnterCode(String account) {
        clickInDialog(ResourceIds.IdRes.varify_dialog_right_btn);
        // The code page appears only after the server replies, so it is awaited rather than
        // expected at once.
        waitFor(() -> top() instanceof IdentifyCodeFragment);
        // The code is read back from the local server's record for that account.
        type(ResourceIds.IdRes.identify_code_edittext, AccountEndpoints.codeSentTo(account));
        click(ResourceIds.IdRes.identify_code_next_step_btn);
    }

    /** Registers a new account by email through the pages and returns the user logged in. */
    UserInfo registerByEmail(String name, String email, String password) {
        LoginManager.getInstance().startLogin(activity, loginListener);
        idle();
        click(ResourceIds.IdRes.register_btn);
        click(ResourceIds.IdRes.register_email_tab);
        type(ResourceIds.IdRes.register_email_username, name);
        type(ResourceIds.IdRes.register_email_edit, email);
        click(ResourceIds.IdRes.register_email_send_identify_code);
        confirmAndEnterCode(email);
        waitFor(() -> top() instanceof PasswordFragment);
        type(ResourceIds.IdRes.password_fragment_input_pw, password);
        type(ResourceIds.IdRes.password_fragment_input_confirm_pw, password);
        // Cleared just before the final click, so the wait below reacts only to this
        // registration's login.
        loggedIn = null;
        click(ResourceIds.IdRes.password_fragment_finish_btn);
        waitFor(() -> loggedIn != null);
        return loggedIn;
    }
}
