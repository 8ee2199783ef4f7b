/*
 * Records bookmark edits made while a user is logged in, as BookmarkChange entries split into two
 * ordered lists: edits whose parent folder the BookmarkManager reports as external, and all other
 * edits. Recording is gated by the loggedIn flag: onLogIn clears everything, sets the flag, then
 * re-records every node under the mobile folder as an add, while onLogOut clears the flag and the
 * lists. The lists survive restarts through a JSON file named bookmarks_changed_temp in
 * TMP_FOLDER, which the constructor loads and onDestroy writes. onDestroy then drops the
 * singleton, so the next getInstance reloads from disk, and each recorded change notifies the
 * optional listener.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.browser_lite.util.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkChangeTracker {
    /**
     * Directory that holds the change file, set by initTmpFolder in the constructor; it is static,
     * so clear and onDestroy build their path from whatever the most recently constructed tracker
     * stored here.
     */
    public static String TMP_FOLDER;

    public interface OnChangedListener {
        void onChanged();
    }

    /**
     * Lazily created by getInstance and reset to null by onDestroy, so a later getInstance builds
     * a fresh tracker that reloads the persisted changes.
     */
    private static BookmarkChangeTracker instance;

    /**
     * Edits under non-external parents, kept in recording order because BookmarkSyncManager2
     * replays them front to back and later entries may depend on earlier ones.
     */
    private List<BookmarkChange> changes = new ArrayList<BookmarkChange>();
    /**
     * Edits whose parent isBookmarkExternal reports as external; replayed against the other
     * device's tree during sync.
     */
    private List<BookmarkChange> externalChanges = new ArrayList<BookmarkChange>();
    /**
     * Starts false and is not persisted, so a tracker rebuilt from the file holds the saved
     * changes but records nothing new until onLogIn or updateLoginState(true) runs.
     */
    private boolean loggedIn = false;
    private OnChangedListener listener = null;

    private Context context;
    private BookmarkManager bookmarkModel;

    /**
     * initTmpFolder must run before the path is built, because the path is derived from
     * TMP_FOLDER.
     */
    private BookmarkChangeTracker(Context context, BookmarkManager bm) {
        this.context = context;
        this.bookmarkModel = bm;
        initTmpFolder(this.context);
        String path = TMP_FOLDER + "/bookmarks_changed_temp";
        loadChangesFromFile(path);
    }

    /**
     * Only the first call's context and manager are used; later calls return the existing tracker
     * and ignore both arguments.
     */
    public static BookmarkChangeTracker getInstance(Context context, BookmarkManager bm) {
        if (instance == null) {
            instance = new BookmarkChangeTracker(context, bm);
        }
        return instance;
    }

    /**
     * A null argument is ignored, so once a listener is set this method cannot remove it.
     */
    public void setCallBack(OnChangedListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Returns the backing list itself, so changes made through it alter what is replayed and
     * persisted.
     */
    public List<BookmarkChange> getList() {
        return changes;
    }

    public List<BookmarkChange> getExternalList() {
        return externalChanges;
    }

    public boolean hasChanged() {
        return changes.size() > 0;
    }

    public boolean externalHasChanged() {
        return externalChanges.size() > 0;
    }

    /**
     * Only flips the recording flag, without the clearing and re-seeding that onLogIn does.
     */
    public void updateLoginState(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    /**
     * The flag must be set before loadModelBookmarks, because onBookmarkAdd returns early while
     * logged out; every existing node therefore becomes an ADD entry that serves as the starting
     * record.
     */
    public void onLogIn() {
        clear();
        loggedIn = true;
        loadModelBookmarks();
    }

    private void loadModelBookmarks() {
        BookmarkId mobileFolderId = bookmarkModel.getMobileFolderId();
        List<BookmarkId> children = bookmarkModel.getChildIDs(mobileFolderId, true, true);

        for (BookmarkId child : children) {
            loadBookmarkNode(bookmarkModel.getBookmarkById(child));
        }
    }

    /**
     * Folders titled with a sync source name are not recorded themselves, but their contents are.
     * For mobile/bookmarks_from_pad/News/a, News is recorded with parent bookmarks_from_pad and a
     * with parent News, while bookmarks_from_pad gets no entry.
     */
    private void loadBookmarkNode(BookmarkNode node) {
        boolean isFolder = node.isFolder();
        String title = node.getTitle();
        String url = node.getUrl();
        BookmarkId id = node.getId();
        BookmarkId parent = node.getParentId();

        if (isFolder) {
            if (!isSyncFolderTitle(title)) {
                onBookmarkAdd(parent, title, url, isFolder);
            }

            List<BookmarkId> children = bookmarkModel.getChildIDs(id, true, true);
            for (BookmarkId child : children) {
                loadBookmarkNode(bookmarkModel.getBookmarkById(child));
            }
        } else {
            onBookmarkAdd(parent, title, url, isFolder);
        }
    }

    /**
     * These are the same titles BookmarkSyncManager2 uses for the per-device root folders.
     */
    private boolean isSyncFolderTitle(String title) {
        return "bookmarks_from_phone".equals(title)
                || "bookmarks_from_pad".equals(title);
    }

    /**
     * Clears the flag before clearing, which also deletes the persisted change file.
     */
    public void onLogOut() {
        loggedIn = false;
        clear();
    }

    /**
     * Expects {"self": text, "external": text}, where each text is itself a JSON array of strings
     * produced by BookmarkChange.toString. A missing or empty file leaves both lists empty, and a
     * missing key leaves that list empty.
     */
    private void loadChangesFromFile(String path) {
        changes.clear();
        externalChanges.clear();

        String data = readFromFile(path);
        if (TextUtils.isEmpty(data)) return;

        try {
            JSONObject json = new JSONObject(data);
            if (json.has("self")) {
                parseChangeList(json.getString("self"), changes);
            }
            if (json.has("external")) {
                parseChangeList(json.getString("external"), externalChanges);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Empty elements and ones creatFromString turns into null are skipped; if parsing throws
     * midway, entries already added stay in the list.
     */
    private void parseChangeList(String value, List<BookmarkChange> list) {
        if (TextUtils.isEmpty(value)) return;

        try {
            JSONArray array = new JSONArray(value);
            int size = array.length();

            for (int i = 0; i < size; ++i) {
                String data = array.getString(i);
                if (!TextUtils.isEmpty(data)) {
                    BookmarkChange change = BookmarkChange.creatFromString(data);
                    if (change != null) list.add(change);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Title and URL are passed as both the new and the old values; the entry goes to the external
     * list when its parent is external.
     */
    public void onBookmarkAdd(BookmarkId parent, String title, String url, boolean isFolder) {
        //若未登陆，不记录变化
        if (!loggedIn || null == bookmarkModel) return;

        long now = System.currentTimeMillis();
        boolean isExternal = bookmarkModel.isExternalBookmark(parent);
        BookmarkChange change = new BookmarkChange(BookmarkChange.CHANGE_TYPE_ADD, parent, title, url, title, url, isFolder, now);

        if (isExternal) {
            externalChanges.add(change);
        } else {
            changes.add(change);
        }

        if (listener != null) listener.onChanged();
    }

    public void onBookmarkDelete(BookmarkId parent, String title, String url, boolean isFolder) {
        //若未登陆，不记录变化
        if (!loggedIn || null == bookmarkModel) return;

        long now = System.currentTimeMillis();
        boolean isExternal = bookmarkModel.isExternalBookmark(parent);
        BookmarkChange change = new BookmarkChange(BookmarkChange.CHANGE_TYPE_DELTE, parent, title, url, title, url, isFolder, now);

        if (isExternal) {
            externalChanges.add(change);
        } else {
            changes.add(change);
        }

        if (listener != null) listener.onChanged();
    }

    /**
     * A folder move becomes one MOVE entry, placed in the external list only when both parents are
     * external and in the local list otherwise. A bookmark move becomes a delete from the old
     * parent plus an add to the new one, each routed by its own parent: moving from a local folder
     * into an external one puts the delete in changes and the add in externalChanges.
     */
    public void onBookmarkMoved(BookmarkId newParent, String title, String url, BookmarkId oldParent, boolean isFolder) {
        //若未登陆，不记录变化
        if (!loggedIn || null == bookmarkModel) return;

        long now = System.currentTimeMillis();

        if (isFolder) {
            Log.d("TEST", "#### onBookmarkMoved : isFolder == true");
            boolean isExternalOld = bookmarkModel.isExternalBookmark(oldParent);
            boolean isExternalNew = bookmarkModel.isExternalBookmark(newParent);
            BookmarkChange change = new BookmarkChange(BookmarkChange.CHANGE_TYPE_MOVE, newParent, title, url,
                    oldParent, title, url, isFolder, now);

            if (isExternalOld && isExternalNew) {
                externalChanges.add(change);
            } else {
                changes.add(change);
            }

            if (listener != null) listener.onChanged();
        } else {
            // Both entries share the same timestamp; when they land on the same list, the delete
            // precedes the add.
            BookmarkChange deleteChange = new BookmarkChange(BookmarkChange.CHANGE_TYPE_DELTE, oldParent, title, url, title, url, isFolder, now);
            BookmarkChange addChange = new BookmarkChange(BookmarkChange.CHANGE_TYPE_ADD, newParent, title, url, title, url, isFolder, now);

            boolean isExternalOld = bookmarkModel.isExternalBookmark(oldParent);
            boolean isExternalNew = bookmarkModel.isExternalBookmark(newParent);
            if (isExternalOld && isExternalNew) {
                externalChanges.add(deleteChange);
                externalChanges.add(addChange);
            } else if (!isExternalOld && !isExternalNew) {
                changes.add(deleteChange);
                changes.add(addChange);
            } else if (isExternalOld && !isExternalNew) {
                externalChanges.add(deleteChange);
                changes.add(addChange);
            } else if (!isExternalOld && isExternalNew) {
                externalChanges.add(addChange);
                changes.add(deleteChange);
            }

            if (listener != null) listener.onChanged();
        }
    }

    /**
     * Stores the new title as the current title and the old title separately, because applyChange
     * locates the node by its old title.
     */
    public void onBookmarkTitleChanged(BookmarkId parent, String newTitle, String url, String oldTitle, boolean isFolder) {
        //若未登陆，不记录变化
        if (!loggedIn || null == bookmarkModel) return;

        long now = System.currentTimeMillis();
        boolean isExternal = bookmarkModel.isExternalBookmark(parent);
        BookmarkChange change = new BookmarkChange(BookmarkChange.CHANGE_TYPE_MODIFY_TITLE, parent, newTitle, url, oldTitle, url, isFolder, now);

        if (isExternal) {
            externalChanges.add(change);
        } else {
            changes.add(change);
        }

        if (listener != null) listener.onChanged();
    }

    /**
     * Keeps the old URL so applyChange can find the node by title and old URL before replacing it.
     */
    public void onBookmarkUrlChanged(BookmarkId parent, String title, String newUrl, String oldUrl, boolean isFolder) {
        //若未登陆，不记录变化
        if (!loggedIn || null == bookmarkModel) return;

        long now = System.currentTimeMillis();
        boolean isExternal = bookmarkModel.isExternalBookmark(parent);
        BookmarkChange change = new BookmarkChange(BookmarkChange.CHANGE_TYPE_MODIFY_URL, parent, title, newUrl, title, oldUrl, isFolder, now);

        if (isExternal) {
            externalChanges.add(change);
        } else {
            changes.add(change);
        }

        if (listener != null) listener.onChanged();
    }

    /**
     * The file must be deleted here because onDestroy writes nothing when both lists are empty, so
     * an old file would otherwise be reloaded by the next constructor.
     */
    public void clear() {
        changes.clear();
        externalChanges.clear();
        String path = TMP_FOLDER + "/bookmarks_changed_temp";
        File file = new File(path);
        if (file.exists() && file.isFile()) file.delete();
    }

    /**
     * Returns "" for a null or empty list, otherwise the text of a JSON array of each change's
     * toString, skipping null entries and empty strings; two changes give text like ["x","y"].
     */
    private String serializeChanges(List<BookmarkChange> list) {
        String data = "";
        if (list == null || list.size() <= 0) return data;

        JSONArray array = new JSONArray();

        try {
            for (BookmarkChange change : list) {
                if (change == null) continue;
                String value = change.toString();
                if (!TextUtils.isEmpty(value))
                    array.put(value);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        data = array.toString();
        return data;
    }

    /**
     * Writes only when something was recorded and omits the key of an empty list; the file is
     * rewritten as a whole, and the singleton is then released.
     */
    public void onDestroy() {
        if (changes.size() > 0 || externalChanges.size() > 0) {
            String changedData = serializeChanges(changes);
            String externalData = serializeChanges(externalChanges);

            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(changedData))
                    json.put("self", changedData);
                if (!TextUtils.isEmpty(externalData))
                    json.put("external", externalData);
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }

            String data = json.toString();
            String path = TMP_FOLDER + "/bookmarks_changed_temp";
            saveToFile(path, data);
        }
        //清空数据
        instance = null;
    }

    /**
     * Prefers the app's external files directory and falls back to the internal files directory;
     * if both fail, the exception is handled and TMP_FOLDER keeps its previous value.
     */
    private void initTmpFolder(Context context) {
        try {
            File file = context.getExternalFilesDir(null);
            if (file == null) file = context.getFilesDir();
            TMP_FOLDER = file.getAbsolutePath();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Deletes any existing file first, so seeking to the end of the reopened file lands at zero
     * and the result overwrites rather than appends. Empty data leaves an empty file and returns
     * true; an exception returns false. Bytes use the platform default charset, which readFromFile
     * also uses.
     */
    public static boolean saveToFile(String path, String data) {
        boolean rtn = false;
        RandomAccessFile raf = null;

        try {
            File file = new File(path);
            if (file != null && file.exists() && file.isFile())
                file.delete();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        try {
            raf = new RandomAccessFile(path, "rw");

            if (data.length() > 0) {
                byte[] bytes = data.getBytes();
                raf.seek(raf.length());
                raf.write(bytes);
            }
            rtn = true;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
            }
        }

        return rtn;
    }

    /**
     * Returns "" when the path is missing, is not a regular file, or has zero length; otherwise it
     * reads the whole file into a buffer sized by its length and decodes it with the default
     * charset.
     */
    public static String readFromFile(String path) {
        String data = "";

        try {
            File file = new File(path);
            if (file == null || !(file.exists() && file.isFile()))
                return data;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(path, "r");
            long len = raf.length();
            if (len > 0) {
                byte[] bytes = new byte[(int) len];
                raf.seek(0);
                raf.read(bytes);
                data = new String(bytes);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
        }
        return data;
    }
}
