/*
 * Holds the saved navigation state of one browser tab (current index, title, flags, user-agent
 * choice, URL list and a serialized back-list Bundle) and converts it to and from JSON.
 * toJsonObject and fromJsonObject use the same key names. fromJsonObject returns null when
 * "back_list_bundle" is absent or any key fails to parse. The back list is kept as a Base64 string
 * of a marshalled Parcel: setBackListBundle encodes it and getBackListBundle rebuilds a Bundle
 * from it. getBlankTabHistory yields a one-entry history on about:blank.
 */
package com.melsavio.browser_lite.webview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParcelUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabHistory {

    /**
     * Index into mUrls of the page being shown; -1 until set, and getCurrentUrl returns "" for any
     * index outside 0..size-1.
     */
    public int mCurrentPageIndex;
    public String mCurrentPageTitle;
    /**
     * Stored apart from mUrls and saved under "history_size"; -1 by default, while
     * getBlankTabHistory sets it to 1 alongside its single URL.
     */
    public int mHistorySize;
    public boolean mIsSubTab;
    public boolean mIsFromExternalLink;
    /**
     * Saved under "ua"; -1 by default, and getBlankTabHistory leaves it at -1.
     */
    public int mCurrentUA;

    /**
     * One URL per history entry; null after the constructor and filled by fromJsonObject or
     * getBlankTabHistory. toJsonObject and getCurrentUrl read it, so it must be set before they
     * run.
     */
    public ArrayList<String> mUrls;

    // Base64-encoded marshalled Bundle of the back list
    public String mBackListBundle;

    /**
     * These defaults mark an unset history: -1 for index, size and user agent, an empty title, and
     * no URLs or back list.
     */
    public TabHistory() {
        mCurrentPageIndex = -1;
        mCurrentPageTitle = "";
        mHistorySize = -1;
        mUrls = null;
        mIsSubTab = false;
        mIsFromExternalLink = false;
        mCurrentUA = -1;

        mBackListBundle = null;
    }

    /**
     * Example: with three URLs, index 2 returns the third URL, while index 3 or -1 returns "".
     */
    public String getCurrentUrl() {
        if (mCurrentPageIndex >= 0 && mCurrentPageIndex < mUrls.size()) {
            return mUrls.get(mCurrentPageIndex);
        } else {
            return "";
        }
    }

    /**
     * Returns null for a null or empty string. Otherwise it decodes the Base64 text back into
     * bytes, unmarshalls them into a Parcel through ParcelUtils, and reads a Bundle from it with
     * Bundle.CREATOR.
     */
    public Bundle getBackListBundle(Context context) {
        if (TextUtils.isEmpty(mBackListBundle)) {
            return null;
        }

        byte[] data = Base64.decode(mBackListBundle, Base64.DEFAULT);
        Parcel parcel = ParcelUtils.unmarshall(data);

        Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
        // The Bundle has already been read, so the parcel can be recycled and returned to the
        // pool.
        parcel.recycle();

        return bundle;
    }

    /**
     * Inverse of getBackListBundle: marshals the Bundle to bytes and stores them as Base64 with
     * the DEFAULT flags, the same flags the decoder uses.
     */
    public void setBackListBundle(Bundle bundle) {
        mBackListBundle = Base64.encodeToString(ParcelUtils.marshall(bundle), Base64.DEFAULT);
    }

    /**
     * Builds newline-separated text: index, title and history size, then each URL on its own line.
     * The URLs are left out when mUrls is null.
     */
    @Override
    public String toString() {
        ArrayList<String> arrayList = mUrls;

        StringBuilder sb = new StringBuilder();
        sb.append(mCurrentPageIndex);
        sb.append("\n");
        sb.append(mCurrentPageTitle);
        sb.append("\n");
        sb.append(mHistorySize);
        sb.append("\n");

        if (mUrls != null) {
            for (String url : mUrls) {
                sb.append(url);
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Reads the keys that toJsonObject writes. Any missing or mistyped key throws JSONException,
     * which is reported through AppUtils and gives a null result.
     */
    public static TabHistory fromJsonObject(JSONObject jsonObject) {
        try {
            TabHistory tabHistory = new TabHistory();

            tabHistory.mCurrentPageIndex = jsonObject.getInt("current_index");
            tabHistory.mCurrentPageTitle = jsonObject.getString("current_title");
            tabHistory.mIsSubTab = jsonObject.getBoolean("is_sub_tab");
            tabHistory.mIsFromExternalLink = jsonObject.getBoolean("is_from_external_link");
            tabHistory.mHistorySize = jsonObject.getInt("history_size");
            tabHistory.mCurrentUA = jsonObject.getInt("ua");

            // A record without a back-list string is rejected as a whole with null, even though
            // the earlier fields were already parsed.
            if (!jsonObject.has("back_list_bundle")) {
                return null;
            }
            tabHistory.mBackListBundle = jsonObject.getString("back_list_bundle");

            JSONArray jsonArray = jsonObject.getJSONArray("urls");
            int size = jsonArray.length();
            ArrayList<String> urls = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                String url = jsonArray.getString(i);
                // Empty entries are replaced by "about:blank", so the list keeps its length and
                // mCurrentPageIndex still points at the right entry.
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                } else {
                    urls.add("about:blank");
                }
            }
            tabHistory.mUrls = urls;
            return tabHistory;
        } catch (JSONException e) {
            AppUtils.handleCaughtException(e);
            return null;
        }
    }

    /**
     * Writes each field under the key fromJsonObject reads, and the URL array keeps the order of
     * mUrls. A JSONException is reported and gives null.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("current_index", mCurrentPageIndex);
            jsonObject.put("current_title", mCurrentPageTitle);
            jsonObject.put("is_sub_tab", mIsSubTab);
            jsonObject.put("is_from_external_link", mIsFromExternalLink);
            jsonObject.put("history_size", mHistorySize);
            jsonObject.put("ua", mCurrentUA);
            // JSONObject.put with a null value removes the key, so a history without a back list
            // is written without "back_list_bundle", and fromJsonObject then returns null for it.
            jsonObject.put("back_list_bundle", mBackListBundle);

            JSONArray jsonArray = new JSONArray();
            for (String url : mUrls) {
                jsonArray.put(url);
            }
            jsonObject.put("urls", jsonArray);
        } catch (JSONException e) {
            AppUtils.handleCaughtException(e);
            return null;
        }

        return jsonObject;
    }

    /**
     * One-entry history showing about:blank at index 0 with size 1. mCurrentUA keeps the
     * constructor's -1 and the back list stays null.
     */
    public static TabHistory getBlankTabHistory() {
        TabHistory tabHistory = new TabHistory();

        tabHistory.mCurrentPageTitle = "about:blank";
        tabHistory.mCurrentPageIndex = 0;
        tabHistory.mHistorySize = 1;
        tabHistory.mIsSubTab = false;
        tabHistory.mIsFromExternalLink = false;
        tabHistory.mUrls = new ArrayList<String>(1);
        tabHistory.mUrls.add("about:blank");

        return tabHistory;
    }
}
