/*
 * Decides which user-agent setting a page should load with. It draws on stored per-URL rows in the
 * UA switch content provider, a prepopulated site list loaded from JSON, and an app preference.
 * getDefualtUA is the entry point: native pages take the preference value, and other URLs try
 * stored rows and the prepopulated map for the host, a shortened host and the root URL in turn.
 * saveUaAndUrl writes from_url/to_url/default_ua rows, getUrlFromAutoDB reads them back by to_url,
 * and deleteUAItem removes them. The prepopulated map is a static cache built on first use and
 * rebuilt by initPrepopulatedUA.
 */
package com.melsavio.browser_lite.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DirectoryUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.UrlUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UaSwitchDb {

    public static final String IPAD_DOMAIN = "ipad_domain";
    public static final String IPAD_HOST = "ipad_host";
    public static final String ANDROID_DOMAIN = "pad_domain";
    public static final String ANDROID_HOST = "pad_host";
    public static final String PC_DOMAIN = "pc_domain";
    public static final String PC_HOST = "pc_host";

    /**
     * Static cache shared by all callers, keyed by domain or host string, with the name of the
     * JSON array it came from (one of the six constants above) as the value; null until first
     * loaded.
     */
    private static HashMap<String, String> prepopulatedMap;

    /**
     * Returns default_ua of the first stored row whose from_url equals the argument exactly. It
     * returns 0 when the context or URL is missing, the query fails, no row exists or the row
     * differs, and callers read 0 as no stored choice.
     */
    public static int getDbDefualtUA(Context context, String from_url) {
        if(context == null) {
            return 0;
        }
        if(TextUtils.isEmpty(from_url)) {
            return 0;
        }
        String[] val = new String[1];
        val[0] = from_url;
        int default_ua = 0;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(BrowserProviderContract.UaSwitchContract.CONTENT_URI, null, "select * from uaswich where from_url=?", val, null);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        // A failed query leaves the cursor null, so returning here avoids closing a null cursor in
        // the finally block.
        if (null == cur){
            return default_ua;
        }
        try {
            if (cur.moveToNext()) {
                int defualt_ua_id = cur.getColumnIndex("default_ua");
                String dt_from_url = cur.getString(cur.getColumnIndex("from_url"));
                // Re-checks the row's from_url against the argument so only an exact match yields
                // its value.
                if(from_url.equals(dt_from_url)) {
                    default_ua = cur.getInt(defualt_ua_id);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            cur.close();
        }

        return default_ua;
    }


    /**
     * Inserts a row linking the URL a page was requested as to the URL it became, with the chosen
     * UA value; no duplicate check is made, and insert failures are only reported.
     */
    public static void saveUaAndUrl(Context context, String url, String url_after,int default_ua ){
        if(context == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("from_url", url);
        values.put("to_url", url_after);
        values.put("default_ua", default_ua);
        try {
            context.getContentResolver().insert(BrowserProviderContract.UaSwitchContract.CONTENT_URI, values);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }



    /**
     * Reverse lookup: returns from_url of the first row whose to_url matches exactly, or "" when
     * nothing matches or the query fails.
     */
    public static String getUrlFromAutoDB(Context context, String to_url) {
        if(context == null) {
            return "";
        }
        if(TextUtils.isEmpty(to_url)) {
            return "";
        }
        String[] val = new String[1];
        val[0] = to_url;
        String from_url = "";
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(BrowserProviderContract.UaSwitchContract.CONTENT_URI, null, "select * from uaswich where to_url=?", val, null);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        if (null == cur){
            return from_url;
        }
        try {
            if (cur.moveToNext()) {
                int to_url_id = cur.getColumnIndex("to_url");
                int from_url_id = cur.getColumnIndex("from_url");
                String dt_to_url = cur.getString(to_url_id);
                if (to_url.equals(dt_to_url)) {
                    from_url = cur.getString(from_url_id);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            cur.close();
        }

        return from_url;
    }

    /**
     * Drops any old cache and rebuilds it from the prepopulated_ua_new file in the data directory.
     * When that file is missing or empty, it uses the bundled prepopulated_ua asset instead, then
     * records the integer "version" and every entry of the six arrays.
     */
    public static void initPrepopulatedUA(Context context) {
        if (prepopulatedMap != null) {
            prepopulatedMap.clear();
            prepopulatedMap = null;
        }

        // The map is created before parsing, so after a parse failure it stays empty but non-null
        // and getPrepopulatedMapUA will not reload it.
        prepopulatedMap = new HashMap<String, String>();
        String s = null;
        String datePath = DirectoryUtils.getDataDirectory(context);
        File file = new File(datePath+"/prepopulated_ua_new");
        try {
            if (file.exists()) {
                s = FileUtils.readFile(datePath + "/prepopulated_ua_new");
            }
            if(TextUtils.isEmpty(s)) {
                s = FileUtils.readFromAssets(context,"prepopulated_ua");
            }
            JSONObject jsonObject = new JSONObject(s);
            prepopulatedMap.put("version", jsonObject.getInt("version")+"");
            // Order matters: an entry listed under several keys keeps the last key written, so pc
            // keys win over android keys, which win over ipad keys.
            putUaEntries(prepopulatedMap, jsonObject, IPAD_DOMAIN);
            putUaEntries(prepopulatedMap, jsonObject, IPAD_HOST);
            putUaEntries(prepopulatedMap, jsonObject, ANDROID_DOMAIN);
            putUaEntries(prepopulatedMap, jsonObject, ANDROID_HOST);
            putUaEntries(prepopulatedMap, jsonObject, PC_DOMAIN);
            putUaEntries(prepopulatedMap, jsonObject, PC_HOST);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Maps each string of the named array to the array's name; a missing or malformed array is
     * reported and skipped without affecting the other keys.
     */
    private static void putUaEntries(HashMap<String, String> prepopulatedMap, JSONObject jsonObject, String key) {
        if (prepopulatedMap == null || TextUtils.isEmpty(key) || jsonObject == null) {
            return;
        }
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                prepopulatedMap.put(jsonArray.getString(i),key);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Loads on first call; later calls return the same shared map until initPrepopulatedUA runs
     * again.
     */
    public static HashMap<String, String> getPrepopulatedMapUA(Context context) {
        //检测 返回
        if (prepopulatedMap == null) {
            initPrepopulatedUA(context);
        }
        return prepopulatedMap;
    }

    /**
     * Falls back to 2 both without a context and when the DefaultLoadUA preference was never set.
     */
    public static int getSettingDefaultUA(Context context) {
        if(context == null) {
            return 2;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("DefaultLoadUA", 2);
    }

    /**
     * Returns the UA value for a page, with 0 meaning none found. It stops at the first nonzero
     * stored value or non-empty map entry, trying in turn the full host, the host minus its first
     * label, then the root URL.
     */
    public static int getDefualtUA(Context context, String url) {
        int ua_default = 0;
        if(context == null) {
            return ua_default;
        }
        if(TextUtils.isEmpty(url)) {
            return ua_default;
        }

        if (AppUtils.isNativePage(url)) {
            return getSettingDefaultUA(context);
        }

        ua_default = getDbDefualtUA(context, UrlUtils.getHost(url, false));
        if (ua_default != 0) {
            return ua_default;

        } else {
            String tmpUrl = "";
            HashMap<String, String> map = getPrepopulatedMapUA(context);
            tmpUrl = UrlUtils.getHost(url, false);
            String map_ua = map.get(tmpUrl);
            if(TextUtils.isEmpty(map_ua)) {
                String[] arrayUrl = tmpUrl.split("\\.");
                if (arrayUrl.length > 3) {
                    tmpUrl = tmpUrl.replaceFirst(arrayUrl[0] + ".", "");
                    ua_default = getDbDefualtUA(context, tmpUrl);
                    if (ua_default != 0) {
                        return ua_default;
                    }
                    map_ua = map.get(tmpUrl);
                }
            }
            if(TextUtils.isEmpty(map_ua)) {
                tmpUrl = UrlUtils.getRootUrl(url);
                ua_default = getDbDefualtUA(context, "www." + tmpUrl);
                if (ua_default != 0) {
                    return ua_default;
                }
                map_ua = map.get(tmpUrl);
            }

            if(TextUtils.isEmpty(map_ua)) {
                ua_default = 0;
            } else {
                // Turns the array name into a UA value: android keys give 1, ipad keys give 3, and
                // anything else, such as the pc keys, gives 2.
                if(TextUtils.equals(map_ua, ANDROID_DOMAIN) || TextUtils.equals(map_ua, ANDROID_HOST)) {
                    ua_default = 1;
                } else if(TextUtils.equals(map_ua, IPAD_DOMAIN) || TextUtils.equals(map_ua, IPAD_HOST)) {
                    ua_default = 3;
                } else {
                    ua_default = 2;
                }
            }
        }

        return ua_default;
    }

    public static void deleteUAItem(Context context, String mUrl, int where) {
        if(context == null) {
            return;
        }
        String sql = "";
        // double single quotes so the url cannot break out of the SQL literal
        String escapedUrl = mUrl == null ? null : mUrl.replace("'", "''");
        if(where==0){
            sql = "to_url = '"+escapedUrl+"'";
            if(mUrl.startsWith("m.")){
                sql = sql+" or from_url = '"+"www."+escapedUrl.substring(2)+"'";
            }
            sql = sql+" or from_url = '"+escapedUrl+"'";
        }else if(where==1){
            sql = "to_url = '"+escapedUrl +"'";
            if(mUrl.startsWith("m.")){
                sql = sql +" or from_url = '"+"www."+escapedUrl.substring(2)+"'";
            }
        }else{
            sql = "from_url = '"+escapedUrl+"'";
        }

        try {
            context.getContentResolver().delete(BrowserProviderContract.UaSwitchContract.CONTENT_URI, sql , null);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }
}
