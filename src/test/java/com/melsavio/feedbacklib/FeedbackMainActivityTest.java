/*
 * Exercises the feedback form in FeedbackActivity against the local server. Question types are
 * fetched into QuestionTypeSpinner, the form is checked on submit, and the server's answer
 * switches the screen between the form, a success panel and an error panel. The outcome is kept in
 * PrefsHelper under "success" or "error", so the error panel comes back when the activity is
 * rebuilt and is cleared on resubmit. Replies arrive off the main thread, so waitFor polls a
 * condition while idling the main looper. One test opens FeedbackMainActivity alone to check its
 * FAQ button.
 */
package com.melsavio.feedbacklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.FeedbackActivity;
import com.melsavio.feedbacklib.util.FeedbackConfig;
import com.melsavio.feedbacklib.util.PrefsHelper;
import com.melsavio.feedbacklib.view.QuestionTypeSpinner;
import com.melsavio.server.FeedbackEndpoints;
import com.melsavio.server.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FeedbackMainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can run the activity through pause, stop and destroy, then build a fresh one.
     */
    private ActivityController<FeedbackActivity> controller;
    private FeedbackActivity activity;

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        activity = controller.get();
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each round so posted UI updates
     * run, and fails with "timed out" after that.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private QuestionTypeSpinner loadTypes() throws Exception {
        final QuestionTypeSpinner spinner = (QuestionTypeSpinner) view(R.id.qts_type_spinner);
        // Tapping the spinner loads the types from the server; its label is only set once the
        // reply arrives, which is what the wait checks.
        spinner.performClick();
        waitFor(() -> spinner.getText().length() > 0);
        return spinner;
    }

    private void fillForm(String description, String contact) {
        ((EditText) view(R.id.et_textcount)).setText(description);
        ((EditText) view(R.id.et_contact_information)).setText(contact);
    }

    private void submit() throws InterruptedException {
        // The submit button drops taps less than a second apart.
        Thread.sleep(1100);
        // Sleeping before the tap rather than after means every submit() call in one test is
        // counted.
        view(R.id.bt_submit).performClick();
    }

    @Test
    public void questionTypesAreLoadedFromTheServerIntoTheSpinner() throws Exception {
        // The FAQ button is hidden in FeedbackActivity; the last test shows it visible in
        // FeedbackMainActivity.
        assertEquals(View.GONE, view(R.id.bt_common_problem).getVisibility());
        QuestionTypeSpinner spinner = loadTypes();
        // The first type from the server is shown as the current choice.
        assertEquals("Crash or freeze", spinner.getText().toString());
        // The drop-down lists the other four types.
        assertEquals(4, ((ListView) spinner.popupWindow.getContentView()).getAdapter().getCount());
    }

    @Test
    public void theFormIsValidatedBeforeItIsSent() throws Exception {
        // Submitting before anything is filled shows all three field errors and a toast.
        submit();
        assertEquals(View.VISIBLE, view(R.id.tv_type_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_description_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_contact_information_error).getVisibility());
        assertEquals(activity.getString(R.string.submit_toast), ShadowToast.getTextOfLatestToast());

        loadTypes();
        // The padded four-letter text is rejected while "abcde" later passes, so spaces around the
        // text don't count. The five-digit contact is also rejected.
        fillForm("  abcd  ", "01234");
        submit();
        assertEquals(View.GONE, view(R.id.tv_type_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_description_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_contact_information_error).getVisibility());

        // U+FF20 is the fullwidth at sign, and the contact check accepts it in place of "@".
        fillForm("abcde", "user\uff20example.com");
        submit();
        assertEquals(View.GONE, view(R.id.tv_description_error).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_contact_information_error).getVisibility());
        // With every field valid the form is sent, and the success panel appears once the server
        // answers.
        waitFor(() -> view(R.id.rl_main_submit_over).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anEmailOnASubdomainIsAccepted() throws Exception {
        loadTypes();
        fillForm("Pages stay blank after a restart", "jo@mail.example.info");
        submit();
        assertEquals(View.GONE, view(R.id.tv_contact_information_error).getVisibility());
        waitFor(() -> view(R.id.rl_main_submit_over).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAcceptedSubmissionShowsTheSuccessPanelAndItsLinkOpensTheFeedbackList() throws Exception {
        int before = FeedbackEndpoints.submissions().size();
        loadTypes();
        fillForm("Pages stay blank after a restart", "12345678");
        submit();
        waitFor(() -> view(R.id.rl_main_submit_over).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.ll_main_submit).getVisibility());

        List<JSONObject> submissions = FeedbackEndpoints.submissions();
        assertEquals(before + 1, submissions.size());
        JSONObject sent = submissions.get(submissions.size() - 1);
        // The label "Crash or freeze" is sent as its key "crash", and the description and contact
        // are sent as typed.
        assertEquals("crash", sent.getString("feedback_type"));
        assertEquals("Pages stay blank after a restart", sent.getString("content"));
        assertEquals("12345678", sent.getString("contact"));
        // The request also carries lang and mid fields besides the form fields.
        assertTrue(sent.has("lang") && sent.has("mid"));
        // The success state is saved while the activity lives and cleared to an empty string when
        // it is destroyed.
        assertEquals("success", new PrefsHelper(context).read("success"));

        TextView link = (TextView) view(R.id.tv_spannable_string);
        Spanned text = (Spanned) link.getText();
        // The first clickable span in the success text opens the feedback list URL through a VIEW
        // intent.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(FeedbackConfig.getmFeedbackListURL(), opened.getDataString());

        controller.pause().stop().destroy();
        assertEquals("", new PrefsHelper(context).read("success"));
    }

    @Test
    public void aRejectedSubmissionShowsTheErrorPanelUntilResubmit() throws Exception {
        loadTypes();
        Map<String, String> others = new LinkedHashMap<String, String>();
        others.put("other", "Other");
        // The spinner already holds "crash" when the server is changed to know only "other", so
        // the submission is refused.
        FeedbackEndpoints.setTypes(others);
        try {
            fillForm("The menu does not open", "user@example.com");
            submit();
            waitFor(() -> view(R.id.rl_main_submit_over_error).getVisibility() == View.VISIBLE);
        } finally {
            Map<String, String> types = new LinkedHashMap<String, String>();
            types.put("crash", "Crash or freeze");
            types.put("page", "Page does not load");
            types.put("download", "Download problem");
            types.put("suggestion", "Suggestion");
            types.put("other", "Other");
            FeedbackEndpoints.setTypes(types);
        }
        // A refused submission shows the same toast as a network problem.
        assertEquals(activity.getString(R.string.submit_network_connected), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // The saved error is shown again on the next start.
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, view(R.id.rl_main_submit_over_error).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_main_submit).getVisibility());

        // Resubmit returns to the form and clears the saved error to an empty string.
        view(R.id.resubmit).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_main_submit).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_main_submit_over_error).getVisibility());
        assertEquals("", new PrefsHelper(context).read("error"));
    }

    @Test
    public void offlineAValidFormOnlyToastsAndAnInvalidOneShowsTheErrorPanel() throws Exception {
        loadTypes();
        fillForm("Downloads never finish", "user@example.com");
        goOffline();
        // Offline, a valid form is not sent: only the network toast appears and the form stays on
        // screen.
        submit();
        waitFor(() -> activity.getString(R.string.submit_network_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.ll_main_submit).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_main_submit_over_error).getVisibility());

        // Offline with an empty description, the error panel is shown and "error" is saved.
        fillForm("", "user@example.com");
        submit();
        // A single idle of the main looper is enough here, with no polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.rl_main_submit_over_error).getVisibility());
        assertEquals("error", new PrefsHelper(context).read("error"));
    }

    @Test
    public void theFaqButtonOpensTheFaqInTheHostBrowserAndCloses() {
        // Built on its own, this activity shows the FAQ button.
        FeedbackMainActivity main = Robolectric.buildActivity(FeedbackMainActivity.class).setup().get();
        View faq = main.findViewById(R.id.bt_common_problem);
        assertEquals(View.VISIBLE, faq.getVisibility());
        faq.performClick();
        // Tapping the button finishes the activity; only the finish is checked here.
        assertTrue(main.isFinishing());
    }
}
