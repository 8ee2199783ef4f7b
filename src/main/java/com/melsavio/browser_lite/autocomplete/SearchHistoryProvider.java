/*
 * Suggests past search terms from an in-memory cache of recent searches. The type/client
 * constructor queues a delayed worker query for up to 100 newest rows from the searches content
 * provider, and the UI-thread reply replaces the cache with them. start() works synchronously on
 * the cache: blank input lists the first four cached titles, while other input collects start and
 * contains title matches, start matches first, keeping four. onSuggestionNavigate puts the chosen
 * title at the front of the cache and queues a delayed worker message that updates the stored row
 * with that title or inserts a new one.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistoryProvider extends SearchProvider {

    /**
     * Sets the contains-score offset: 800 - 4*2 = 792, so contains matches score 791, 790, ...,
     * below start matches, which score from 799 down.
     */
    protected static int maxMatchResults = 4;
    protected static int maxEmptyResults = 4;

    // Cache the search history in the provider to speed up the response.
    private final ArrayList<BrowseRecord> records = new ArrayList<BrowseRecord>();

    /**
     * Constructs the provider.
     */
    public SearchHistoryProvider(Context context) {
        // This constructor queues no initial load, so the cache starts empty.
        super(context);
    }

    /**
     * Constructs the provider with configured type and client.
     */
    public SearchHistoryProvider(AutocompleteType type, AutocompleteProviderClient client) {
        // The delayed load below fills records; until it arrives, start() has nothing to match.
        super(type, client);

        // Load the search history records after 500ms.
        workerHandler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public ArrayList<AutocompleteMatch> getResults() {
        // Returns the provider's own list, which each start() clears and refills.
        return results;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        results.clear();
        finished = false;

        if (TextUtils.isEmpty(this.input.lowercaseTrimmedText())) {
            // Cached titles get 799, 798, ... in cache order; a null result is skipped but still
            // uses up a score.
            int baseScore = 800;
            // show the latest history list.
            for (BrowseRecord record : records) {
                AutocompleteMatch item = createSearchResult(record.getTitle(), --baseScore);
                if (item == null) continue;

                results.add(item);
                if (results.size() >= maxEmptyResults) {
                    break;
                }
            }
            // mark this request is finished.
            finished = true;
            return;
        }

        int baseScore = 800;
        int matchScore = baseScore - (maxMatchResults * 2);

        // title matches are split into those matching at the start and those containing the input.
        ArrayList<AutocompleteMatch> matchList_start = new ArrayList<AutocompleteMatch>();
        ArrayList<AutocompleteMatch> matchList_contains = new ArrayList<AutocompleteMatch>();

        // The cache is in newest-first order, so newer searches get higher scores within each
        // match kind.
        for (BrowseRecord record : records) {
            AutocompleteMatcher.TitleMatchType type = AutocompleteMatcher.smartTitleMatch(input.lowercaseTrimmedText(), record.getTitle());
            if (type == AutocompleteMatcher.TitleMatchType.MATCH_NONE) continue;

            if (type == AutocompleteMatcher.TitleMatchType.MATCH_START) {
                matchList_start.add(createSearchResult(record.getTitle(), --baseScore));
            } else if (type == AutocompleteMatcher.TitleMatchType.MATCH_CONTAINS
                    && matchList_contains.size() + matchList_start.size() < maxMatchResults) {
                matchList_contains.add(createSearchResult(record.getTitle(), --matchScore));
            }

            // just pick maxMatchResults high score items.
            if (matchList_start.size() >= maxMatchResults) break;
        }

        // Start matches go first, so trimming from the end removes contains matches first.
        results.addAll(matchList_start);
        results.addAll(matchList_contains);
        for (AutocompleteMatch item : results) {
            // Each suggestion's fill text is its whole display text.
            item.mFillingText = item.getDisplayText();
        }

        while (results.size() > maxMatchResults) {
            // remove the last one which has the lowest score.
            results.remove(results.size() - 1);
        }

        // mark this request is finished.
        finished = true;
    }

    @Override
    public void stop() {
        finished = true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // here is the worker thread context.
        if (message.what == 1) {
            // the message result will go to the UI thread.
            Message reply = uiHandler.obtainMessage(2, getRecordList(100));
            uiHandler.sendMessage(reply);
            return true;
        }

        // here is UI thread context.
        if (message.what == 2) {
            // loading is done, load the result on the UI thread and pre-load 100 records.
            records.clear();
            ArrayList<BrowseRecord> tempRecords = (ArrayList<BrowseRecord>) message.obj;
            // The cache is already cleared, so a null or empty load leaves it empty.
            if (tempRecords == null || tempRecords.isEmpty()) return true;
            records.addAll(tempRecords);
            return true;
        }

        // the search history item will be stored in the underlying database in the worker thread.
        if (message.what == 3) {
            final BrowseRecord record = (BrowseRecord) message.obj;
            // The title acts as the key: an existing row gets its created time refreshed,
            // otherwise a row is added.
            if (recordExists(record)) {
                updateRecord(record);
            } else {
                insertRecord(record);
            }
            return true;
        }

        return false;
    }

    /**
     * The limit is appended to the sort clause, giving at most that many rows, newest created
     * first; each row is read in its own try, so one bad row is skipped without ending the loop.
     */
    public List<BrowseRecord> getRecordList(int limit) {
        ArrayList<BrowseRecord> list = new ArrayList<BrowseRecord>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BrowserProviderContract.SearchesContract.CONTENT_URI,
                    new String[]{"title", "created"},
                    null, null,
                    "created DESC LIMIT " + String.valueOf(limit));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        BrowseRecord record = new BrowseRecord();
                        // Every record built here gets type 2, the same as the records made in
                        // onSuggestionNavigate.
                        record.setType(2);
                        int titleIndex = cursor.getColumnIndex("title");
                        int timeIndex = cursor.getColumnIndex("created");
                        record.setTitle(cursor.getString(titleIndex));
                        record.setCreateTime(cursor.getLong(timeIndex));
                        list.add(record);
                    } catch (Exception e) {
                        AppUtils.handleCaughtException(e);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public void onSuggestionNavigate(AutocompleteMatch suggestion) {
        BrowseRecord record = new BrowseRecord();
        record.setType(2);
        record.setCreateTime(System.currentTimeMillis());
        record.setTitle(suggestion.getDisplayText());

        // Putting the record at the front makes it the first title shown for the next blank input.
        records.add(0, record);
        // Later entries with the same title are removed so the cache keeps the chosen title at the
        // front.
        for (int i = 1; i < records.size(); i++) {
            if (TextUtils.equals(records.get(i).getTitle(), suggestion.getDisplayText())) {
                records.remove(i);
            }
        }

        final Message message = workerHandler.obtainMessage(3, record);
        // The write runs on the worker thread 200 ms later, through message 3.
        workerHandler.sendMessageDelayed(message, 200);
    }

    private boolean recordExists(BrowseRecord record) {
        // Searches if the record already exists in the database.
        boolean retVal = false;
        Cursor cursor = null;
        try {
            String where = "title=?";
            String[] whereArgs = new String[]{String.valueOf(record.getTitle())};
            cursor = context.getContentResolver().query(
                    BrowserProviderContract.SearchesContract.CONTENT_URI, null, where, whereArgs, null);

            // Any row with the same title counts; a query failure returns false, which leads to an
            // insert.
            if (cursor != null && cursor.getCount() > 0) {
                retVal = true;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    private boolean insertRecord(BrowseRecord record) {
        ContentValues values = new ContentValues();
        values.put("title", record.getTitle());
        values.put("created", record.getCreateTime());

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(BrowserProviderContract.SearchesContract.CONTENT_URI, values);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        return uri != null;
    }

    private boolean updateRecord(BrowseRecord record) {
        String where = "title=?";
        String[] whereArgs = new String[]{String.valueOf(record.getTitle())};
        ContentValues values = new ContentValues();
        values.put("title", record.getTitle());
        values.put("created", record.getCreateTime());

        int count = 0;
        try {
            // Every row whose title matches gets the new created time.
            count = context.getContentResolver().update(BrowserProviderContract.SearchesContract.CONTENT_URI, values, where, whereArgs);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        return count > 0;
    }
}
