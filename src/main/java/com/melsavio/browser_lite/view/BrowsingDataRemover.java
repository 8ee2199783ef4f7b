/*
 * Offers two dialogs for wiping browsing data. The main one shows five checkboxes (history, cache,
 * cookies, form data, passwords), preset from a dash-joined string in preferences. On Remove it
 * saves the choices, runs the chosen clear calls on WebSettingsManager in a ParallelAsyncTask,
 * then notifies the optional ClearFinishListener and closes. A second, history-only dialog stores
 * a checkbox under the ClearHistory preference and clears history. Both keep a progress bar hidden
 * until work starts and dismiss the dialog when the task ends.
 */
package com.melsavio.browser_lite.view;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserApplication;
import com.melsavio.browser_lite.WebSettingsManager;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;

public class BrowsingDataRemover {

    public static void show(Context context) {
        new BrowsingDataRemover(context);
    }

    public static void show(Context context, final ClearFinishListener listener) {
        new BrowsingDataRemover(context, listener);
    }

    /**
     * Opens the history-only dialog; the boolean argument only selects that constructor.
     */
    public static void clearHistroy(Context context) {
        new BrowsingDataRemover(context, true);
    }

    /**
     * Builds a second instance with a null listener, which shows the full dialog; this instance
     * holds nothing itself.
     */
    public BrowsingDataRemover(Context context) {
        new BrowsingDataRemover(context, (ClearFinishListener) null);
    }

    /**
     * One flag per checkbox in a fixed order: 0 history, 1 cache, 2 cookies, 3 form data, 4
     * passwords. loadClearStates, saveClearStates and the checkbox bindings all share this order.
     * Only the listener constructor sets it.
     */
    private boolean[] clearStates;

    public BrowsingDataRemover(Context context, final ClearFinishListener listener) {
        // Loaded first so the checkboxes below start from the saved choices.
        clearStates = loadClearStates();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.browsing_data_remover_layout, null);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 280 dp wide; the height wraps the content.
        dialog.addContentView(dialogView,
                new ViewGroup.LayoutParams(AppUtils.dp2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT));

        final CheckBox historyCheckBox = (CheckBox)dialogView.findViewById(R.id.browsing_data_remover_history);
        historyCheckBox.setChecked(clearStates[0]);
        final CheckBox cacheCheckBox = (CheckBox)dialogView.findViewById(R.id.browsing_data_remover_cache);
        cacheCheckBox.setChecked(clearStates[1]);
        final CheckBox cookieCheckBox = (CheckBox)dialogView.findViewById(R.id.browsing_data_remover_cookies);
        cookieCheckBox.setChecked(clearStates[2]);
        final CheckBox formDataCheckBox = (CheckBox)dialogView.findViewById(R.id.browsing_data_remover_formdata);
        formDataCheckBox.setChecked(clearStates[3]);
        final CheckBox passwordCheckBox = (CheckBox)dialogView.findViewById(R.id.browsing_data_remover_password);
        passwordCheckBox.setChecked(clearStates[4]);

        View cancelButton = dialogView.findViewById(R.id.browsing_data_remover_cancel);
        View removeButton = dialogView.findViewById(R.id.browsing_data_remover_remove);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.browsing_data_remover_progressbar);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.onEvent(v.getContext(), "history_clear ");
                // Choices are saved even when nothing is ticked, so the next dialog opens with
                // every box clear.
                clearStates[0] = historyCheckBox.isChecked();
                clearStates[1] = cacheCheckBox.isChecked();
                clearStates[2] = cookieCheckBox.isChecked();
                clearStates[3] = formDataCheckBox.isChecked();
                clearStates[4] = passwordCheckBox.isChecked();
                saveClearStates();
                // With nothing ticked no task runs and the listener is not told.
                if(!historyCheckBox.isChecked() && !cacheCheckBox.isChecked()
                        && !cookieCheckBox.isChecked()
                        && !formDataCheckBox.isChecked()
                        && !passwordCheckBox.isChecked()){
                    dialog.dismiss();
                    return;
                }
                // The spinner shows while the background task runs; onClearDone hides it.
                progressBar.setVisibility(View.VISIBLE);
                new ParallelAsyncTask<Void, Void, Void>() {

                    // Each step reads its checkbox when the task runs. All steps share one try, so
                    // an exception from one skips the rest, yet onPostExecute still runs and the
                    // dialog still closes.
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            WebSettingsManager settings = WebSettingsManager.getInstance(context);
                            // With no settings instance nothing is cleared, but the listener is
                            // still notified and the dialog closes.
                            if(settings == null)
                                return null;

                            if (settings != null && historyCheckBox.isChecked()) {
                                settings.clearHistories();
                            }

                            if (settings != null && cacheCheckBox.isChecked()) {
                                settings.clearCache();
                            }

                            if (settings != null && cookieCheckBox.isChecked()) {
                                settings.clearCookies();
                            }

                            if (settings != null && formDataCheckBox.isChecked()) {
                                settings.clearFormData();
                                // Form data also empties the searches and history tables of the
                                // browser database; the helper is closed in finally even if a
                                // delete fails.
                                BrowserProvider.BrowserDbHelper dbHelper = new BrowserProvider.BrowserDbHelper(context);
                                try {
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    db.execSQL("delete from searches");
                                    db.execSQL("delete from history");
                                } finally {
                                    dbHelper.close();
                                }
                            }

                            // Passwords also clear cookies, so cookies are removed even with the
                            // cookie box unticked.
                            if (settings != null && passwordCheckBox.isChecked()) {
                                settings.clearPasswords();
                                settings.clearCookies();
                            }
                        } catch (Exception e) {
                            AppUtils.handleCaughtException(e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onClearDone(result);
                    }

                    // Runs on the main thread after the task; the listener is told before the
                    // progress bar hides and the dialog closes.
                    protected void onClearDone(Void result) {
                        if (listener != null) {
                            listener.onClearFinish();
                        }
                        if(context != null){
                            progressBar.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    }

                }.parallelExecute();
            }
        });

        progressBar.setVisibility(View.GONE);
        dialog.show();
    }

    public interface ClearFinishListener {
        public void onClearFinish();
    }

    /**
     * History-only dialog built from its own layout; it takes no listener, and clearStates stays
     * unset.
     */
    public BrowsingDataRemover(Context context, boolean clearHistory) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.browsing_history_remover_layout, null);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(dialogView,
                new ViewGroup.LayoutParams(AppUtils.dp2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT));

        final CheckBox historyCheckBox = (CheckBox) dialogView.findViewById(R.id.history_not_show_again);

        View cancelButton = dialogView.findViewById(R.id.browsing_history_remover_cancel);
        View removeButton = dialogView.findViewById(R.id.browsing_history_remover_remove);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.browsing_history_remover_progressbar);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                new ParallelAsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            WebSettingsManager settings = WebSettingsManager.getInstance(context);
                            if(settings == null)
                                return null;

                            // Writes the checkbox value under ClearHistory in the background,
                            // before the clear; this is skipped when settings is null.
                            PrefsUtils.putBoolean(context, "ClearHistory", historyCheckBox.isChecked());
                            if (settings != null ) {
                                settings.clearHistories();
                            }

                        } catch (Exception e) {
                            AppUtils.handleCaughtException(e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onClearDone(result);
                    }

                    protected void onClearDone(Void result) {
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }

                }.parallelExecute();
            }
        });

        progressBar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Defaults to history and cache ticked. A saved string such as "true-false-true-false-false"
     * splits on "-" into [true, false, true, false, false]. Boolean.valueOf gives true only for
     * "true", ignoring case, so any other part reads false. A string without "-" keeps the
     * defaults, and fewer than five parts leave the trailing defaults in place.
     */
    private boolean[] loadClearStates(){
        String states = PrefsUtils.getString(BrowserApplication.getAppContext(),
                "key_clear_data_state","");
        boolean[] result =new boolean[]{true,true,false,false,false};
        if(!TextUtils.isEmpty(states) && states.contains("-")){
            String[] temp = states.split("-");
            for(int i =0 ; i<temp.length; i++){
                result[i] = Boolean.valueOf(temp[i]);
            }
        }
        return result;
    }

    /**
     * Joins the five flags with "-" and no trailing dash, so [true, true, false, false, false]
     * becomes "true-true-false-false-false", the form loadClearStates parses.
     */
    private void saveClearStates(){
        StringBuilder sb = new StringBuilder();
        for(int i= 0; i< clearStates.length; i++){
            if(i == clearStates.length - 1){
                sb.append(String.valueOf(clearStates[i]));
            }else{
                sb.append(String.valueOf(clearStates[i])+"-");
            }
        }
        PrefsUtils.putString(BrowserApplication.getAppContext(),
                "key_clear_data_state", sb.toString());
    }
}
