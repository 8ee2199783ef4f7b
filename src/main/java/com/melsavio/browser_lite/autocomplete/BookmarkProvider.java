/*
 * Suggests bookmarks from a cached list that is loaded in the background. The constructor
 * schedules a first load and a reload on every bookmark change; the worker thread queries the
 * content provider and hands the list back through uiHandler, which swaps it in. start reads only
 * that cache, so it finishes synchronously and gives nothing until the first load arrives. At most
 * two matches come back: newest bookmarks for empty input, URL-prefix matches for ASCII input,
 * title matches otherwise.
 */
package com.melsavio.browser_lite.autocomplete;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.browser_lite.db.BrowserProviderContract.BookmarksContract;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;

/**
 * 书签Provider,从自动完成的结果来讲，可以匹配任意已添加的书签
 * 返回结果的个数2个，拿前两个
 * 结果的相关性分数低于SCORE_URL_MATCH_BOOKMARK或SCORE_TITLE_MATCH_BOOKMARK
 */
public final class BookmarkProvider extends AutocompleteProvider {
    // 返回结果的最大个数
    protected static int maxSuggestions = 2;

    /**
     * Replaced whole by message 2 on the uiHandler thread; start only reads it.
     */
    private ArrayList<BrowseRecord> bookmarks;

    public BookmarkProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
        bookmarks = new ArrayList<BrowseRecord>();

        // The observer's Handler is bound to the constructing thread. Each change cancels any
        // pending reload and schedules one 200 ms later, so a burst of changes causes a single
        // query.
        context.getContentResolver().registerContentObserver(BookmarksContract.CONTENT_URI, true, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // 在异步的地方，尽量防止重复刷数据
                workerHandler.removeMessages(1);
                workerHandler.sendEmptyMessageDelayed(1, 200);
            }
        });
        // 去异步查一下书签
        workerHandler.sendEmptyMessageDelayed(1, 500);
    }

    // 返回当前的匹配结果
    @Override
    public ArrayList<AutocompleteMatch> getResults() {
        return results;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        results.clear();
        finished = false;

        // 输入为空时直接取前几个书签
        if (TextUtils.isEmpty(this.input.lowercaseTrimmedText())) {
            // 拿第1个的时候尽量高，第2个的时候尽量低
            int distinguish = AutocompleteScores.SCORE_URL_MATCH_BOOKMARK;
            // Empty input takes the first two bookmarks in query order, newest created first. They
            // score 1599 then 1598 because distinguish is decremented before use, and no filling
            // text is set.
            for (BrowseRecord bookmark : bookmarks) {
                AutocompleteMatch match = new AutocompleteMatch(this.input.text(), getType());
                match.mUrl = bookmark.getUrl(); // 填充Url
                match.mDisplayText = bookmark.getTitle(); // 填充展示的内容为Title
                match.mRelevance = --distinguish;
                results.add(match);

                if (results.size() >= maxSuggestions) {
                    break;
                }
            }

            finished = true;
            return;
        }

        // 建立Url对应的匹配结果,如果不是ASCII字符，则处理方式就有所区别
        if (AutocompleteMatcher.isStringASCII(this.input.text())) {
            // 拿第1个的时候尽量高，第2个的时候尽量低
            int distinguish = AutocompleteScores.SCORE_URL_MATCH_BOOKMARK;
            // Each bookmark whose URL the input prefixes is taken, scored 1599, 1598 in bookmark
            // order. mFillingText holds the matched tail from smartUrlMatch, e.g. "google.com/"
            // for input "goo".
            for (BrowseRecord bookmark : bookmarks) {
                String urlMatchResult = AutocompleteMatcher.smartUrlMatch(this.input.lowercaseTrimmedText(),
                        bookmark.getUrl());
                if (TextUtils.isEmpty(urlMatchResult)) {
                    continue;
                }
                AutocompleteMatch match = new AutocompleteMatch(this.input.text(), getType());
                match.mUrl = bookmark.getUrl(); // 填充Url
                match.mDisplayText = bookmark.getTitle(); // 填充展示的内容为Title
                match.mFillingText = urlMatchResult; // 填充数据
                match.mRelevance = --distinguish;
                results.add(match);

                if (results.size() >= maxSuggestions) {
                    break;
                }
            }
        } else {
            // Title-start matches score from 599 down and contains matches from 595 down (600
            // minus four), so every start match outranks every contains match.
            int startDistinguish = AutocompleteScores.SCORE_TITLE_MATCH_BOOKMARK;
            int containsDistinguish = AutocompleteScores.SCORE_TITLE_MATCH_BOOKMARK - maxSuggestions * 2;

            ArrayList<AutocompleteMatch> startMatches = new ArrayList<>();
            ArrayList<AutocompleteMatch> containsMatches = new ArrayList<>();
            for (BrowseRecord bookmark : bookmarks) {
                AutocompleteMatcher.TitleMatchType titleMatchResult = AutocompleteMatcher.smartTitleMatch(this.input.lowercaseTrimmedText(),
                        bookmark.getTitle());
                if (titleMatchResult == AutocompleteMatcher.TitleMatchType.MATCH_NONE) {
                    continue;
                }
                AutocompleteMatch match = new AutocompleteMatch(this.input.text(), getType());
                match.mDisplayText = bookmark.getTitle(); // 填充展示的内容为Title
                match.mUrl = bookmark.getUrl(); // 填充Url

                // Contains matches are taken only while fewer than two matches are held, and the
                // scan stops at two start matches. For example, bookmarks ordered contains A,
                // start B, start C collect all three; start-first ordering and trimming then leave
                // B and C.
                if (titleMatchResult == AutocompleteMatcher.TitleMatchType.MATCH_START) {
                    match.mRelevance = --startDistinguish;
                    startMatches.add(match);
                } else if (titleMatchResult == AutocompleteMatcher.TitleMatchType.MATCH_CONTAINS
                        && (startMatches.size() + containsMatches.size() < maxSuggestions)) {
                    match.mRelevance = --containsDistinguish;
                    containsMatches.add(match);
                }

                if (startMatches.size() >= maxSuggestions) {
                    break;
                }
            }
            results.addAll(startMatches);
            results.addAll(containsMatches);

            // Start matches were added first, so trimming cuts contains matches before start
            // matches.
            while (results.size() > maxSuggestions) {
                results.remove(results.size() - 1);
            }

            for (AutocompleteMatch match : results) {
                Log.e("SearchSuggestProvider", "BookmarkProvider = " + match.getUrl());
            }
        }

        finished = true;
    }

    @Override
    public void stop() {
        // Only marks the provider finished; start has already done its work synchronously.
        finished = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 runs on the worker thread and reads all bookmarks newest first, skipping rows
        // that fail. It closes the cursor in every case and posts the new list to uiHandler as
        // message 2; the list is empty if the query failed.
        if (msg.what == 1) {
            ArrayList<BrowseRecord> bookmarks = new ArrayList<BrowseRecord>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(BookmarksContract.CONTENT_URI,
                        new String[]{"_id", "title", "url", "type_marks", "parent_id"},
                        null, null, "created DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            BrowseRecord record = new BrowseRecord();
                            record.setType(0);
                            record.setId(cursor.getInt(0));
                            record.setTitle(cursor.getString(1));
                            record.setUrl(cursor.getString(2));
                            bookmarks.add(record);
                        } catch (Exception alx) {
                            AppUtils.handleCaughtException(alx);
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtils.handleCaughtException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Message message = uiHandler.obtainMessage(2, bookmarks);
            uiHandler.sendMessage(message);
            return true;
        } else if (msg.what == 2) {
            ArrayList<BrowseRecord> bookmarks = (ArrayList<BrowseRecord>) msg.obj;
            this.bookmarks = bookmarks;
            return true;
        }

        // Other message codes are not handled here.
        return false;
    }
}
