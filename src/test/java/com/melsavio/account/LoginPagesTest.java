/*
 * Robolectric tests that walk the account screens end to end against a local server started once
 * for the class. They cover e-mail registration, password login, sign-up with an address already
 * in use, password reset, a refused recovery code, the code page's resend countdown, the country
 * picker, back navigation, and the logout that follows an authorization error. Each test gets a
 * new AccountPages fixture, and because registrations are made against the one server, tests make
 * up fresh e-mail addresses or phone numbers. Several tests first register a user and log out, so
 * the login page has a real account to work with.
 */
package com.melsavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.Country;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.ui.AccountRepeatDialog;
import com.melsavio.account.ui.CountryDialog;
import com.melsavio.account.ui.IdentifyCodeFragment;
import com.melsavio.account.ui.LoginFragment;
import com.melsavio.account.ui.PasswordFragment;
import com.melsavio.account.ui.RegisterFragment;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.json.SdkConfig;
import com.melsavio.server.AccountEndpoints;
import com.melsavio.server.LocalServer;
import com.melsavio.stats.StatsLogger;
import com.melsavio.stats.StatsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    private AccountPages pages;

    @BeforeClass
    public static void startServer() {
        // Started once, before any test in the class runs.
        LocalServer.start();
    }

    @Before
    public void setUp() {
        // A new fixture per test rebinds the LoginManager singleton to a new activity and new
        // listeners.
        pages = new AccountPages();
    }

    @Test
    public void startLoginOpensTheLoginPageWithTheStoredAccount() {
        UserInfo stored = new UserInfo();
        stored.account = "someone@example.com";
        // A saved user with only an account set is enough for the login page to prefill its
        // account field.
        UserInfoStore.saveUserInfo(pages.activity, stored);

        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        // The page added by startLogin is shown only after the posted work runs.
        pages.idle();

        assertTrue(pages.top() instanceof LoginFragment);
        assertEquals("someone@example.com", pages.text(IdRes.login_account));
    }

    @Test
    public void registeringByEmailCreatesTheAccountAndLogsIn() {
        String email = AccountPages.newEmail();

        UserInfo user = pages.registerByEmail("Alice", email, "secret1");

        assertEquals("Alice", user.userName);
        assertEquals(email, user.account);
        assertEquals(email, LoginManager.getInstance().getCurrentUserInfo(pages.activity).email);
        // Right after sign-up, the current user carries the e-mail and a token that has not
        // expired.
        assertFalse(LoginManager.getInstance().getCurrentUserInfo(pages.activity).isTokenExpire());
        assertEquals(pages.activity.getString(ResourceIds.StringRes.register_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingInWithAccountAndPasswordStoresTheUser() {
        String email = AccountPages.newEmail();
        // Registration leaves the user logged in, so the test logs out before opening the login
        // page.
        pages.registerByEmail("Bob", email, "secret1").logout(pages.activity);
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        // Cleared so the wait further down reacts only to the later, successful login.
        pages.loggedIn = null;

        pages.type(IdRes.login_account, email);
        pages.type(IdRes.login_password, "wrong-one");
        pages.click(IdRes.login_btn);
        // No toast has been shown at first, so the text is checked for null before it is compared.
        pages.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals("Wrong account or password"));
        // A failed login leaves no current user.
        assertNull(LoginManager.getInstance().getCurrentUserInfo(pages.activity));

        // The same page is retried, now with the right password.
        pages.type(IdRes.login_password, "secret1");
        pages.click(IdRes.login_btn);
        pages.waitFor(() -> pages.loggedIn != null);

        assertEquals("Bob", LoginManager.getInstance().getCurrentUserInfo(pages.activity).userName);
    }

    @Test
    public void aTokenReplyWithoutAnAccessTokenClosesTheProgressDialog() {
        // The token is asked for on paths of the test's own, whose reply lacks access_token.
        LocalServer.start().register("/no-token/oauth2/access_token", (LocalServer.PlainEndpoint)
                request -> LocalServer.Reply.ok("{\"expires_in\":7200,\"refresh_token\":\"r\"}"));
        // The current configuration is kept so the finally block can restore it.
        SdkConfig good = SdkConfig.getsInstance();
        // Only the host changes, to a prefix under which the endpoint registered above answers, so
        // the token request gets the reply that lacks an access token while the keys stay valid.
        SdkConfig.init(pages.activity).setmHost(good.getHOST() + "/no-token").setmApiKey(good.getAPI_KEY())
                .setmSecretKey(good.getSECRET_KEY()).build();
        try {
            LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
            pages.idle();
            pages.type(IdRes.login_account, AccountPages.newEmail());
            pages.type(IdRes.login_password, "secret1");
            pages.click(IdRes.login_btn);
            // The reply may already be in, so only the dialog's closing is awaited.
            Dialog progress = ShadowDialog.getLatestDialog();
            // The login click must have shown a progress dialog.
            assertNotNull(progress);
            pages.waitFor(() -> !progress.isShowing());
        } finally {
            // Restored even when an assertion fails, so later tests reach the real endpoints
            // again.
            SdkConfig.init(pages.activity).setmHost(good.getHOST()).setmApiKey(good.getAPI_KEY())
                    .setmSecretKey(good.getSECRET_KEY()).build();
        }
        // A token reply without an access token logs nobody in.
        assertNull(LoginManager.getInstance().getCurrentUserInfo(pages.activity));
    }

    /** Registers a user, logs out, and asks to register again with the same e-mail. */
    private String registerAgainWithTheEmailOf(String name) {
        String email = AccountPages.newEmail();
        pages.registerByEmail(name, email, "secret1").logout(pages.activity);
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        pages.click(IdRes.register_btn);
        pages.click(IdRes.register_email_tab);
        // A second name, so this attempt differs from the first only in its user name.
        pages.type(IdRes.register_email_username, name + "2");
        pages.type(IdRes.register_email_edit, email);
        pages.click(IdRes.register_email_send_identify_code);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        // This dialog appears only when the server reports that the address is already in use.
        pages.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AccountRepeatDialog);
        return email;
    }

    @Test
    public void anAccountThatExistsOffersLoginOrPasswordReset() {
        String email = registerAgainWithTheEmailOf("Carol");

        // Choosing reset returns to the register page with the address filled in and the user-name
        // field hidden.
        pages.clickInDialog(IdRes.accont_repeat_to_reset_pw);
        assertTrue(pages.top() instanceof RegisterFragment);
        assertEquals(email, pages.text(IdRes.register_email_edit));
        assertEquals(View.GONE, pages.top().findViewById(IdRes.register_email_username_layout).getVisibility());

        pages.click(IdRes.register_email_send_identify_code);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        pages.waitFor(() -> pages.top() instanceof IdentifyCodeFragment);
        // From this page a code can be sent to the existing address.
        assertNotNull(AccountEndpoints.codeSentTo(email));
    }

    @Test
    public void theExistingAccountDialogLeadsBackToLogin() {
        String email = registerAgainWithTheEmailOf("Dan");

        pages.clickInDialog(IdRes.accont_repeat_to_login);

        assertTrue(pages.top() instanceof LoginFragment);
        // Choosing login opens the login page with the existing address prefilled.
        assertEquals(email, pages.text(IdRes.login_account));
    }

    @Test
    public void forgottenPasswordIsResetWithACodeAndLogsIn() {
        String email = AccountPages.newEmail();
        pages.registerByEmail("Erin", email, "secret1").logout(pages.activity);
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();

        // Forgotten password opens the same register page that sign-up uses, here switched to its
        // e-mail tab.
        pages.click(IdRes.login_forget_password);
        pages.click(IdRes.register_email_tab);
        pages.type(IdRes.register_email_edit, email);
        pages.click(IdRes.register_email_send_identify_code);
        pages.confirmAndEnterCode(email);
        pages.waitFor(() -> pages.top() instanceof PasswordFragment);
        // The finish button carries the reset label, which shows that the password page is in
        // reset mode.
        assertEquals(pages.activity.getString(ResourceIds.StringRes.reset_password),
                pages.text(IdRes.password_fragment_finish_btn));
        pages.type(IdRes.password_fragment_input_pw, "newpass1");
        pages.type(IdRes.password_fragment_input_confirm_pw, "newpass1");
        pages.loggedIn = null;
        pages.click(IdRes.password_fragment_finish_btn);
        pages.waitFor(() -> pages.loggedIn != null);

        // Logging in after the reset gives back the name chosen at registration.
        assertEquals("Erin", pages.loggedIn.userName);
        assertEquals(pages.activity.getString(ResourceIds.StringRes.reset_password_success),
                ShadowToast.getTextOfLatestToast());
        StatsLogger stats = StatsManager.getStatsLogger(pages.activity, 3);
        // commit is called before readAll, so both the forget-password and reset-password events
        // are expected in what it returns.
        stats.commit();
        assertTrue(stats.readAll().contains("account_forget_password"));
        assertTrue(stats.readAll().contains("account_reset_password"));
    }

    @Test
    public void aRecoveryCodeForAnUnknownAccountIsRefused() {
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        pages.click(IdRes.login_forget_password);
        pages.click(IdRes.register_email_tab);
        String email = AccountPages.newEmail();
        pages.type(IdRes.register_email_edit, email);
        pages.click(IdRes.register_email_send_identify_code);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);

        // The refusal names the address in its toast, and the page stays on the register page.
        pages.waitFor(() -> ("No account uses " + email).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pages.top() instanceof RegisterFragment);
    }

    @Test
    public void theCodePageResendsAfterTheCountdownAndSwitchesToEmail() {
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        pages.click(IdRes.register_btn);
        // Example: "139" followed by a number from 10000000 to 99999998 gives an 11-digit phone
        // number, random so that repeated runs are unlikely to reuse one.
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        pages.type(IdRes.register_phone_username, "Fay");
        pages.type(IdRes.register_phone_num_edit, phone);
        pages.click(IdRes.register_phone_send_identify_code);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        pages.waitFor(() -> pages.top() instanceof IdentifyCodeFragment);
        View retry = pages.top().findViewById(IdRes.identify_code_retry_get_code);
        String firstCode = AccountEndpoints.codeSentTo(phone);
        // Just after a code is sent, the countdown keeps retry unclickable.
        assertFalse(retry.isClickable());

        // 61 s of looper time ends the countdown, which makes retry clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(retry.isClickable());
        pages.click(IdRes.identify_code_retry_get_code);
        pages.waitFor(() -> !retry.isClickable());
        // Resending restarts the countdown and issues a new code that differs from the first.
        assertNotEquals(firstCode, AccountEndpoints.codeSentTo(phone));

        pages.click(IdRes.identify_code_register_other_method);
        assertTrue(pages.top() instanceof RegisterFragment);
        // Switching method returns to the register page with the animator showing its second
        // child, index 1.
        assertEquals(1, ((ViewAnimator) pages.top().findViewById(IdRes.register_view_animator)).getDisplayedChild());
    }

    @Test
    @Config(qualifiers = "zh")
    public void countriesAreListedByPinyinAndThePickedOneIsShown() {
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        pages.click(IdRes.register_btn);
        // Without a pick, the register page shows +86.
        assertEquals("+86", pages.text(IdRes.register_country_code));

        pages.click(IdRes.register_country_layout);
        pages.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountryDialog);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.country_dialog_listview);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Country) list.getAdapter().getItem(i)).countryName).append(' ');
        }
        assertEquals("澳大利亚 德国 法国 美国 日本 新加坡 英国 中国 ", names.toString());
        // Index 3 is the fourth name in the list above, and the test expects its code to be +1.
        int us = 3;
        // Clicks the row with a view built by the adapter, passing 3 as both position and id.
        list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
        pages.idle();

        assertEquals("美国", pages.text(IdRes.register_country_name));
        assertEquals("+1", pages.text(IdRes.register_country_code));
    }

    @Test
    public void backPopsThePagesAndConfirmsLeavingTheCodePage() {
        String email = AccountPages.newEmail();
        pages.registerByEmail("Gus", email, "secret1").logout(pages.activity);
        LoginManager.getInstance().startLogin(pages.activity, pages.loginListener);
        pages.idle();
        pages.click(IdRes.login_forget_password);
        pages.click(IdRes.register_email_tab);
        pages.type(IdRes.register_email_edit, email);
        pages.click(IdRes.register_email_send_identify_code);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        pages.waitFor(() -> pages.top() instanceof IdentifyCodeFragment);

        // On the code page, back is consumed but keeps the page, showing a confirmation dialog
        // instead.
        assertTrue(LoginManager.getInstance().onBackPressed());
        assertTrue(pages.top() instanceof IdentifyCodeFragment);
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        // Confirming leaves the code page for the register page under it.
        assertTrue(pages.top() instanceof RegisterFragment);
        assertTrue(LoginManager.getInstance().onBackPressed());
        assertTrue(pages.top() instanceof LoginFragment);
        int before = pages.backHome;
        // Back on the login page, the bottom of the stack, calls the back-home listener exactly
        // once.
        assertTrue(LoginManager.getInstance().onBackPressed());
        assertEquals(before + 1, pages.backHome);
    }

    @Test
    public void anAuthErrorOpensLoginAndLogsOut() {
        String email = AccountPages.newEmail();
        pages.registerByEmail("Hal", email, "secret1");

        // An access-denied error code is classified as an auth failure, which should log the user
        // out and bring back the login page.
        AccountUtils.classifyError(pages.activity, "oauth.access_denied");
        pages.idle();

        assertTrue(pages.top() instanceof LoginFragment);
        // The login page is prefilled with the account that was just logged out.
        assertEquals(email, pages.text(IdRes.login_account));
        assertNull(LoginManager.getInstance().getCurrentUserInfo(pages.activity));
    }
}
