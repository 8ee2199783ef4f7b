/*
 * Tracks changes to the new-tab-page item list for sync: a preference flag marks that local data
 * changed, deletions are kept in memory and saved as a JSON file between runs, and downloaded data
 * is parsed and applied to the database. The single instance comes from getInstance, and its
 * constructor reloads any saved deletions and then deletes that file, so they survive into a later
 * run only if onFinish writes them back. After a download, onDownloadFinished inserts added items
 * and removes recorded deletions when not on a phone, then clears the records and notifies
 * registered callbacks. Items travel as JSON arrays whose elements are JSON object strings.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.db.dao.NtpDao.NtpItem;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NtpChangeRecorder {

    private static NtpChangeRecorder instance;
    /**
     * Filled only by parseAddedItems from the latest download and replaced on each call.
     */
    private List<NtpItem> addedItems = new ArrayList<NtpItem>();
    /**
     * Deletions waiting for sync; filled from the recorder file at startup and by onNtpDelete,
     * emptied by clear.
     */
    private List<NtpItem> deletedItems = new ArrayList<NtpItem>();
    private List<NtpSyncCallback> callbacks = new ArrayList<NtpSyncCallback>();
    /**
     * Selects which side of the sync data counts as incoming and whether the database is written;
     * false until setIsPhone is called.
     */
    private boolean isPhone = false;

    private Context context;
    private SharedPreferences prefs;
    private String recorderPath;

    private NtpChangeRecorder(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Must run before recorderPath is built, since it sets the static storageDir used in that
        // path.
        resolveStorageDir(context);
        recorderPath = storageDir + "/ntp_change_recorder";
        loadDeletedItems();
        // While this preference is unset or false, every construction marks the data as changed so
        // that the next sync uploads it.
        boolean mNtpHasUpdated = prefs.getBoolean("key_ntp_had_updated", false);
        if (!mNtpHasUpdated) {
            setChanged();
        }
    }

    /**
     * Not synchronized. The application context of the first caller is kept, and later ones are
     * ignored.
     */
    public static NtpChangeRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new NtpChangeRecorder(context);
        }
        return instance;
    }

    public void setCallback(NtpSyncCallback callback) {
        // One added twice is notified twice.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(NtpSyncCallback callback) {
        callbacks.remove(callback);
    }

    public void setIsPhone(boolean phone) {
        isPhone = phone;
    }

    public boolean hasChanged() {
        return prefs.getBoolean("ntp_has_changed", false);
    }

    /**
     * Resets the changed flag (clear does so too) and drops the pending deletions and their file.
     */
    public void onUploaded() {
        prefs.edit().putBoolean("ntp_has_changed", false).commit();
        clear();
    }

    public void setChanged() {
        prefs.edit().putBoolean("ntp_has_changed", true).commit();
    }

    public void onDownloadFinished(String mySyncData, String otherSyncData) {
        // A phone takes added items from otherSyncData and saves mySyncData; a non-phone does the
        // reverse. For example, with isPhone false, mySyncData is parsed and otherSyncData is
        // saved to the phone-data file that getOtherNtpDataString later reads.
        String addStr = isPhone ? otherSyncData : mySyncData;
        parseAddedItems(addStr);
        String pathSave = storageDir + (!isPhone ? "/ntp_change_recorder_phone_data_from_server"
                : "/ntp_change_recorder_pad_data_from_server");
        writeToFile(!isPhone ? otherSyncData : mySyncData, pathSave);
        // Deletions, clearing and callbacks all sit inside this block, so they run only when at
        // least one item was parsed from the incoming data.
        if (addedItems != null && addedItems.size() > 0) {
            for (NtpItem item : addedItems) {
                // On a phone the items are parsed, but nothing is written to the database.
                if (item != null && !isPhone) {
                    NtpDao.insertNtpItem(context, item);
                }

            }
            if (deletedItems != null && deletedItems.size() > 0) {
                for (NtpItem item : deletedItems) {
                    if (item != null && !isPhone) {
                        NtpDao.deleteNtp(context, item);
                    }
                }
            }
            // Resets the changed flag, deletes the recorder file and empties deletedItems before
            // the callbacks run.
            clear();
            if (callbacks != null && callbacks.size() > 0) {
                for (NtpSyncCallback callback : callbacks) {
                    // Each callback's exception is handled on its own, so one failure does not
                    // stop the rest from being notified.
                    try {
                        if (callback != null) {
                            callback.onNTPSyncFinished();
                        }
                    } catch (Exception e) {
                        AppUtils.handleCaughtException(e);
                    }
                }
            }
        }
    }

    /**
     * Null is ignored; duplicates are kept.
     */
    public void onNtpDelete(NtpItem location) {
        if (location != null) {
            deletedItems.add(location);
            setChanged();
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller affect what is saved
     * and applied.
     */
    public List<NtpItem> getDeleteRecorder() {
        return deletedItems;
    }

    public void clear() {
        // addedItems is left as it is here.
        prefs.edit().putBoolean("ntp_has_changed", false).commit();
        String pathSave = recorderPath;
        try {
            File fileRead = new File(pathSave);
            if (fileRead.exists() && fileRead.isFile()) {
                fileRead.delete();
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        deletedItems.clear();
    }

    /**
     * Saves the in-memory deletions to the recorder file, where they wait for a sync in a later
     * run. The old file is removed first, and a new one is written only when there is at least one
     * item.
     */
    public void onFinish() {
        String pathSave = recorderPath;
        try {
            File fileRead = new File(pathSave);
            if (fileRead.exists() && fileRead.isFile()) {
                fileRead.delete();
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        List<NtpItem> deletedList = deletedItems;
        JSONArray array = new JSONArray();
        // Each element is stored as a JSON object string, not as an object; for example, two
        // deletions give a two-string array that loadDeletedItems reparses with getString and
        // parseItem.
        for (NtpItem item : deletedList) {
            String json = toJson(item);
            if (!TextUtils.isEmpty(json)) {
                array.put(json);
            }
        }
        // With no deletions no file remains, since the old one was removed above.
        if (array.length() <= 0) {
            return;
        }
        String jsonArray = array.toString();
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(pathSave, "rw");
            if (jsonArray.length() > 0) {
                byte[] buf = jsonArray.getBytes();
                // The file was just deleted, so seeking to its length starts at 0 and the write
                // replaces the whole content.
                r.seek(r.length());
                r.write(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }
    }

    /**
     * Null or empty data leaves any existing file in place; otherwise the file is deleted and
     * rewritten with the bytes of data in the platform default charset.
     */
    private void writeToFile(String data, String pathSave) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            File fileRead = new File(pathSave);
            if (fileRead.exists() && fileRead.isFile()) {
                fileRead.delete();
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(pathSave, "rw");
            if (data.length() > 0) {
                byte[] buf = data.getBytes();
                r.seek(r.length());
                r.write(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }
    }

    /**
     * Reads the whole recorder file into deletedItems and then deletes it. onFinish writes the
     * records back.
     */
    private void loadDeletedItems() {
        deletedItems.clear();
        String path = recorderPath;
        File fileRead = new File(path);
        if (!fileRead.exists() || !fileRead.isFile()) {
            return;
        }
        RandomAccessFile r = null;
        String data = "";
        try {
            r = new RandomAccessFile(path, "r");
            long length = r.length();
            if (length > 0) {
                // The whole file is read in one call, with its length cast to int.
                byte[] buf = new byte[(int) length];
                r.seek(0);
                r.read(buf);
                data = new String(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }
        // An empty file returns here and is not deleted; a parse failure below is caught, items
        // read before it are kept, and the file is still deleted.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            int len = jsonArray.length();
            if (len <= 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                // Entries without a title or url come back null and are dropped.
                NtpItem item = parseItem(jsonArray.getString(i));
                if (item != null) {
                    deletedItems.add(item);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        try {
            fileRead.delete();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    private String toJson(NtpItem item) {
        if (item == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("title", item.mTitle);
            json.put("url", item.mUrl);
            json.put("order", item.mOrderNumber);
            json.put("added", item.mAdded);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return json.toString();
    }

    /**
     * Serializes the current database list the same way onFinish does, and returns an empty string
     * when there are no items.
     */
    public String getNtpDataString() {
        List<NtpItem> list = NtpDao.getNtpList(context);
        JSONArray array = new JSONArray();
        String json = null;
        for (NtpItem item : list) {
            json = toJson(item);
            if (!TextUtils.isEmpty(json)) {
                array.put(json);
            }
        }
        if (array.length() <= 0) {
            return "";
        }
        return array.toString();
    }

    public String getOtherNtpDataString() {
        // Reads the same path that onDownloadFinished wrote for the current isPhone value.
        String path = storageDir + (!isPhone ? "/ntp_change_recorder_phone_data_from_server"
                : "/ntp_change_recorder_pad_data_from_server");
        File fileRead = new File(path);
        if (!fileRead.exists() || !fileRead.isFile()) {
            return "";
        }
        RandomAccessFile r = null;
        String data = "";
        try {
            r = new RandomAccessFile(path, "r");
            long length = r.length();
            if (length > 0) {
                byte[] buf = new byte[(int) length];
                r.seek(0);
                r.read(buf);
                data = new String(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        return data;
    }

    private void parseAddedItems(String data) {
        // Cleared first, so null, empty or malformed input leaves addedItems empty or holding only
        // the entries parsed before the error.
        addedItems.clear();
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            int len = jsonArray.length();
            if (len <= 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                NtpItem item = parseItem(jsonArray.getString(i));
                if (item != null) {
                    addedItems.add(item);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Missing keys keep their defaults (empty title and url, order 0, added true), and a parse
     * error keeps the fields read so far. An item is returned only when both title and url are
     * non-empty; for example, an object holding only a title gives null.
     */
    private NtpItem parseItem(String json) {
        String title = "";
        String url = "";
        int orderNumber = 0;
        boolean isAdded = true;
        try {
            JSONObject item = new JSONObject(json);
            if (item.has("title")) {
                title = item.getString("title");
            }
            if (item.has("url")) {
                url = item.getString("url");
            }
            if (item.has("order")) {
                orderNumber = item.getInt("order");
            }
            if (item.has("added")) {
                isAdded = item.getBoolean("added");
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
            NtpItem tmpItem = new NtpItem();
            tmpItem.mTitle = title;
            tmpItem.mUrl = url;
            tmpItem.mOrderNumber = orderNumber;
            tmpItem.mAdded = isAdded;
            return tmpItem;
        }
        return null;
    }

    /**
     * Static, yet set by each instance's constructor; holds the absolute path of the chosen
     * external directory.
     */
    private static String storageDir;

    /**
     * Tries the app's external files directory, then the external cache, then the shared external
     * storage root; if getting the path throws, storageDir keeps its previous value.
     */
    private void resolveStorageDir(Context c) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) {
            dir = c.getExternalCacheDir();
        }
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        try {
            storageDir = dir.getAbsolutePath();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Notified after a download has been applied and the records cleared.
     */
    public interface NtpSyncCallback {
        public void onNTPSyncFinished();
    }
}
