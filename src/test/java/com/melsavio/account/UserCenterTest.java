/*
 * Robolectric tests that drive the account user center through the AccountPages harness against a
 * LocalServer started once per class. Each test registers a fresh email user, opens the user
 * center from the stored UserInfo, and works one screen: renaming, avatar upload, the camera
 * permission, password change, phone or email binding, logout or the background profile refresh.
 * Tests read results back through LoginManager's current user, toasts, dialogs and the top
 * fragment. The stored last-refresh time in PreferenceHelper is shared state: zeroing it lets the
 * next check refresh, and it turning nonzero marks a finished refresh.
 */
package com.melsavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.ui.AlterPasswordFragment;
import com.melsavio.account.ui.BindDetailFragment;
import com.melsavio.account.ui.BindFragment;
import com.melsavio.account.ui.IdentifyCodeFragment;
import com.melsavio.account.ui.UserCenterFragment;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.account.util.PreferenceHelper;
import com.melsavio.json.SdkConfig;
import com.melsavio.server.AccountEndpoints;
import com.melsavio.server.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * Harness holding the activity under test, plus the backHome and loggedOut values that record
     * what the user center reported back.
     */
    private AccountPages pages;
    /**
     * The user as returned at registration, kept so tests can compare the later stored token and
     * user id against it.
     */
    private UserInfo user;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; the tests call start() again later to reach the same
        // server's host and to register extra routes.
        LocalServer.start();
    }

    @Before
    public void setUp() {
        // A new harness and a new email each time, so registrations from earlier tests never
        // collide.
        pages = new AccountPages();
        // Registration leaves this user stored as the current user, which is why stored() is
        // non-null from the first test step.
        user = pages.registerByEmail("Ivy", AccountPages.newEmail(), "secret1");
    }

    /** Opens the user center; it shows the stored user at once and refreshes it in the background. */
    private void openUserCenter() {
        // The user center is opened from whatever UserInfo is stored at that moment, so tests edit
        // the store before calling this.
        LoginManager.getInstance().getCurrentUserInfo(pages.activity).gotoUserCenter(pages.activity);
        assertTrue(pages.top() instanceof UserCenterFragment);
    }

    private void openUserCenterAndWaitForTheRefresh() {
        // Zeroing the last check time makes the open refresh the profile regardless of the
        // interval.
        PreferenceHelper.setLong(pages.activity, PreferenceHelper.SHAREPRE_CHECK_UPDATE_USERINFO_TIME, 0);
        openUserCenter();
        // The refresh is asynchronous; waiting for the timestamp to become nonzero keeps later
        // steps from racing it.
        pages.waitFor(() -> PreferenceHelper.getLong(pages.activity,
                PreferenceHelper.SHAREPRE_CHECK_UPDATE_USERINFO_TIME, 0) != 0);
    }

    private UserInfo stored() {
        // Returns null once the user has logged out, as loggingOutClearsTheStoredUser checks.
        return LoginManager.getInstance().getCurrentUserInfo(pages.activity);
    }

    @Test
    public void theUserCenterShowsTheCachedNameThenTheServerProfile() {
        UserInfo cached = stored();
        // Only the stored copy is renamed; the server still has "Ivy", so the two names can be
        // told apart on screen.
        cached.userName = "Cached";
        UserInfoStore.saveUserInfo(pages.activity, cached);

        openUserCenter();
        // The cached name is shown before any network reply arrives.
        assertEquals("Cached", pages.text(IdRes.user_center_username_textview));

        // The server profile then replaces the view and the store.
        pages.waitFor(() -> "Ivy".equals(pages.text(IdRes.user_center_username_textview)));
        assertEquals("Ivy", stored().userName);
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheProfileShows() {
        UserInfo expired = stored();
        // Moves the login time back by the expiry, converted from seconds to milliseconds, plus
        // one second; with tokenExpireTime 7200 the login moves 7,201,000 ms earlier, just past
        // expiry.
        expired.loginTimeMillis -= expired.tokenExpireTime * 1000 + 1000;
        UserInfoStore.saveUserInfo(pages.activity, expired);
        assertTrue(stored().isTokenExpire());

        openUserCenter();

        pages.waitFor(() -> "Ivy".equals(pages.text(IdRes.user_center_username_textview)));
        // A renewal leaves a fresh token, different from the one issued at registration.
        assertFalse(stored().isTokenExpire());
        assertNotEquals(user.token, stored().token);
    }

    @Test
    public void theBackTitleLeavesAUserCenterThatCouldNotRenewItsTokenOffline() {
        UserInfo expired = stored();
        expired.loginTimeMillis -= expired.tokenExpireTime * 1000 + 1000;
        UserInfoStore.saveUserInfo(pages.activity, expired);
        ConnectivityManager connectivity = (ConnectivityManager) pages.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks the expired token cannot be renewed while the user center is open.
        shadowOf(connectivity).clearAllNetworks();
        openUserCenter();

        int before = pages.backHome;
        // The title click still leaves, counted as one more back-home report.
        pages.click(IdRes.user_center_my_account_title);
        assertEquals(before + 1, pages.backHome);
    }

    @Test
    public void renamingSavesTheNewNickname() {
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_edit_username_layout);
        assertEquals(View.VISIBLE, pages.top().findViewById(IdRes.user_center_username_edittext).getVisibility());

        pages.type(IdRes.user_center_username_edittext, "Ivy Two");
        // The typed name contains a space; the saved and shown name is "IvyTwo", so the space is
        // removed before saving.
        pages.click(IdRes.user_center_edit_username_action);

        pages.waitFor(() -> "IvyTwo".equals(stored().userName));
        assertEquals("IvyTwo", pages.text(IdRes.user_center_username_textview));
        assertEquals(pages.activity.getString(ResourceIds.StringRes.alter_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers an outside activity for the intent with the shadow package manager, so the intent
     * resolves and the user center can start it.
     */
    private void canOpen(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Picker";
        shadowOf(pages.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void anAvatarFromTheAlbumIsUploadedAndCached() throws Exception {
        canOpen(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_head_photo_img);
        pages.click(IdRes.take_photo_from_album);
        // Opening the album starts a content picker for a result rather than a plain activity.
        Intent picker = shadowOf(pages.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File picture = new File(pages.activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40x30 PNG in the cache folder serves as the picked picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file back through LoginManager as an OK result with request code 4.
        LoginManager.getInstance().onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Waits until the stored avatar URL points at the local server's avatar path; the upload
        // runs in the background.
        pages.waitFor(() -> stored().headPhotoUrl.startsWith(LocalServer.start().host() + "/v1/user/avatar"));
        // After the upload a local copy of the avatar is also cached at the path HeadPhotoManager
        // reports.
        assertTrue(new File(HeadPhotoManager.getLocalPhotoPath(pages.activity)).exists());
        HttpURLConnection avatar = (HttpURLConnection) new URL(stored().headPhotoUrl).openConnection();
        // The new URL is served by the local server, so the upload really reached it.
        assertEquals(200, avatar.getResponseCode());
    }

    @Test
    public void theCameraStartsOnceThePermissionIsGrantedAndWritesThroughTheFileProvider() {
        canOpen(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_head_photo_img);
        pages.click(IdRes.take_photo_from_camera);
        // The first tap asks for the CAMERA permission instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(pages.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Whatever was started for a result before the grant is not the capture intent.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(pages.activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(pages.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant with request code 1101, after the shadow application already holds
        // the permission.
        LoginManager.getInstance().onRequestPermissionsResult(1101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent camera = shadowOf(pages.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes to a fixed file name under the FileProvider authority, not to a file
        // URI.
        assertEquals("content://com.melsavio.browser.FileProvider/images/TakeEditUserPhoto.jpg", output.toString());
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndClosesThePage() {
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_alter_password_btn);
        assertTrue(pages.top() instanceof AlterPasswordFragment);
        pages.type(IdRes.alter_password_fragment_input_old_pw, "wrong-one");
        pages.type(IdRes.alter_password_fragment_input_new_pw, "newpass1");
        pages.type(IdRes.alter_password_fragment_input_confirm_new_pw, "newpass1");
        // The wrong old password is rejected with a toast and the page stays open.
        pages.click(IdRes.alter_password_fragment_finish_btn);
        pages.waitFor(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pages.top() instanceof AlterPasswordFragment);

        // Only the old password is retyped; the new and confirm fields keep "newpass1" from the
        // first attempt.
        pages.type(IdRes.alter_password_fragment_input_old_pw, "secret1");
        pages.click(IdRes.alter_password_fragment_finish_btn);
        // Success shows a dialog; its title view marks it as the verify dialog rather than an
        // earlier one.
        pages.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(IdRes.varify_dialog_title_text) != null);
        // Confirming the dialog closes the password page and returns to the user center.
        pages.clickInDialog(IdRes.varify_dialog_right_btn);

        assertTrue(pages.top() instanceof UserCenterFragment);
    }

    @Test
    public void bindingAPhoneNumberShowsItOnTheBindPage() {
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_bind_settings_btn);
        assertTrue(pages.top() instanceof BindFragment);
        // An unbound phone shows the generic bind prompt as its summary.
        assertEquals(pages.activity.getString(ResourceIds.StringRes.bind_function), pages.text(IdRes.bind_fragment_phone_summary));
        pages.click(IdRes.bind_fragment_phone_button);
        assertTrue(pages.top() instanceof BindDetailFragment);
        // An 11-digit number: nextInt gives 0 to 89999998, so the tail runs from 10000000 to
        // 99999998 and the number from 13810000000 to 13899999998.
        String phone = "138" + (10000000 + new Random().nextInt(89999999));

        pages.type(IdRes.bind_detail_fragment_phone_num_edit, phone);
        pages.click(IdRes.bind_detail_fragment_phone_send_identify_code);
        // Confirms the send and types the code the server sent to this number.
        pages.confirmAndEnterCode(phone);
        pages.waitFor(() -> pages.top() instanceof BindFragment);

        // The summary groups the number 3-4-4 after +86, for example 13812345678 becomes "+86 138
        // 1234 5678".
        assertEquals("+86 " + phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7),
                pages.text(IdRes.bind_fragment_phone_summary));
        // The bound number is also saved on the stored user.
        assertEquals(phone, stored().phone);
        assertEquals(pages.activity.getString(ResourceIds.StringRes.bind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileWithoutAPhoneNumberLeavesThePhoneUnbound() throws Exception {
        // A profile whose mobile field is JSON null, with every other field filled as the server
        // would.
        String profile = new JSONObject().put("user_id", user.userId).put("mobile", JSONObject.NULL)
                .put("country_code", "").put("country_iso_code", "").put("name", "Ivy").put("email", user.email)
                .put("profile_image_url", "").put("last_login_type", "email").toString();
        // The profile is fetched from paths of the test's own, where the phone is a JSON null.
        LocalServer.start().register("/no-phone/v1/user/profile/info", request -> LocalServer.Reply.ok(profile));
        SdkConfig good = SdkConfig.getsInstance();
        // Pointing the SDK host at the /no-phone prefix sends the refresh to the route registered
        // above.
        SdkConfig.init(pages.activity).setmHost(good.getHOST() + "/no-phone").setmApiKey(good.getAPI_KEY())
                .setmSecretKey(good.getSECRET_KEY()).build();
        try {
            openUserCenterAndWaitForTheRefresh();
        } finally {
            // Restores the original host and keys even if opening fails, so later tests reach the
            // normal routes.
            SdkConfig.init(pages.activity).setmHost(good.getHOST()).setmApiKey(good.getAPI_KEY())
                    .setmSecretKey(good.getSECRET_KEY()).build();
        }

        // The JSON null is stored as an empty string, not as the text "null".
        assertEquals("", stored().phone);
        pages.click(IdRes.user_center_bind_settings_btn);
        // With no number the bind page still shows the unbound prompt.
        assertEquals(pages.activity.getString(ResourceIds.StringRes.bind_function), pages.text(IdRes.bind_fragment_phone_summary));
    }

    @Test
    public void aBindCodeIsResentForTheLoggedInUser() {
        openUserCenterAndWaitForTheRefresh();
        pages.click(IdRes.user_center_bind_settings_btn);
        pages.click(IdRes.bind_fragment_email_button);
        String email = AccountPages.newEmail();
        pages.type(IdRes.bind_detail_fragment_email_edit, email);
        pages.click(IdRes.bind_detail_fragment_email_send_identify_code);
        // Confirms the dialog that the send opens before the code page appears.
        pages.clickInDialog(IdRes.varify_dialog_right_btn);
        pages.waitFor(() -> pages.top() instanceof IdentifyCodeFragment);
        // The code the server recorded for this address, kept to tell a resent code from it.
        String firstCode = AccountEndpoints.codeSentTo(email);

        // Advances the main looper clock by 61 seconds, running the timers that are due before
        // retry is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        pages.click(IdRes.identify_code_retry_get_code);

        // A different code recorded for the same address shows that a second one was sent.
        pages.waitFor(() -> !firstCode.equals(AccountEndpoints.codeSentTo(email)));
    }

    @Test
    public void loggingOutClearsTheStoredUser() {
        openUserCenterAndWaitForTheRefresh();

        pages.click(IdRes.user_center_logout_btn);

        // Logout reports the user that was logged out to the harness.
        assertEquals(user.userId, pages.loggedOut.userId);
        assertNull(stored());
    }

    @Test
    public void theProfileIsRefreshedInTheBackgroundOncePerInterval() {
        UserInfo stale = stored();
        stale.userName = "Stale";
        UserInfoStore.saveUserInfo(pages.activity, stale);
        // The latest dialog before the check, used below to show that the refresh opens none.
        Dialog before = ShadowDialog.getLatestDialog();

        // Within the interval the check does nothing, so the stored name stays "Stale".
        stale.checkForUpdate(pages.activity);
        pages.settle();
        assertEquals("Stale", stored().userName);

        PreferenceHelper.setLong(pages.activity, PreferenceHelper.SHAREPRE_CHECK_UPDATE_USERINFO_TIME, 0);
        // With the last check time zeroed, the same call fetches the profile.
        stale.checkForUpdate(pages.activity);

        pages.waitFor(() -> "Ivy".equals(stored().userName));
        // The background refresh shows no dialog of its own.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
