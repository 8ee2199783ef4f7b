/*
 * Robolectric tests of the history side panel. Before each test a browser window is opened and
 * visits to two pages are stored through HistoryDao. The toolbar history button is then clicked,
 * and the panel and its list are found. The tests check that the list is grouped by day and that a
 * row opens its page, that a search counts its results and a result row can be deleted, and that
 * the clear dialog removes all history. After each test the window is closed.
 */
package org.chromium.chrome.shell.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class HistoryPanelTest {
    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    private View panel;
    private ListView list;

    @Before
    public void openHistory() {
        window = BrowserWindows.open(null);
        activity = window.get();
        ContentResolver resolver = activity.getContentResolver();
        // These two visits are what the tests count on: two rows plus a day header, and one match
        // for "beta".
        HistoryDao.updateVisitedHistory(resolver, "https://alpha.example/", "https://alpha.example/", "Alpha news", false);
        HistoryDao.updateVisitedHistory(resolver, "https://beta.example/", "https://beta.example/", "Beta mail", false);
        activity.findViewById(R.id.toolbar_history).performClick();
        BrowserWindows.idle(500);
        // The panel is reached by climbing three parents up from the search button, so this
        // depends on how the panel's layout is nested; a change to that nesting breaks every test
        // here.
        panel = (View) activity.findViewById(R.id.btn_start_search).getParent().getParent().getParent();
        list = panel.findViewById(android.R.id.list);
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    /**
     * Builds a row from the adapter, with no view to reuse, instead of reading a child of the
     * ListView, so it does not depend on the list having been laid out.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void historyIsGroupedByDayAndARowOpensInTheCurrentTab() {
        // Three rows are expected: a day header at position 0, which is not a CommonListRow1, and
        // the two stored visits.
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(row(0) instanceof CommonListRow1);
        // Both visits come in the same moment, so their order within the day is not fixed.
        CommonListRow1 entry = (CommonListRow1) row(1);
        if (!entry.getTitleView().getText().toString().equals("Alpha news")) {
            entry = (CommonListRow1) row(2);
        }
        assertEquals("Alpha news", entry.getTitleView().getText().toString());

        entry.performClick();
        BrowserWindows.idle(500);

        assertEquals("https://alpha.example/", BrowserConsole.getInstance(activity).getUrlInCurrentTab());
        assertFalse(RightPanelManager.getInstance(activity).isShownContent(3));
    }

    @Test
    public void aSearchCountsItsResultsAndARowCanBeDeleted() throws Exception {
        // Nothing submits the search, so the test relies on the text alone to start it; the wait
        // polls until the result line becomes visible.
        panel.findViewById(R.id.btn_start_search).performClick();
        ((EditText) panel.findViewById(R.id.search_key)).setText("beta");
        TextView result = panel.findViewById(R.id.search_result);
        BrowserWindows.idleUntil(() -> result.getVisibility() == View.VISIBLE);
        // The expected text is built from the same format resource, with count 1 and the query, so
        // rewording the string does not break the test.
        assertEquals(activity.getString(R.string.history_result, 1, "beta"), result.getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        ((CommonListRow1) row(0)).getImageRight().performClick();
        // The right image of the only row deletes it; once the adapter is empty, the result line
        // must report 0 for the same query.
        BrowserWindows.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(activity.getString(R.string.history_result, 0, "beta"), result.getText().toString());
    }

    @Test
    public void theClearDialogRemovesAllHistory() throws Exception {
        panel.findViewById(R.id.btn_clear).performClick();
        // The latest dialog is the one the clear button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox history = dialog.findViewById(R.id.browsing_data_remover_history);
        // Only the history box is ticked; the dialog's other boxes are left as they are.
        history.setChecked(true);
        dialog.findViewById(R.id.browsing_data_remover_remove).performClick();

        BrowserWindows.idleUntil(() -> list.getAdapter().getCount() == 0);
        // A null latest entry means the stored history is empty too, not just the list.
        assertTrue(HistoryDao.getLastestHisInfo(activity) == null);
    }
}
