/*
 * Keeps a bookmark tree in a database reached through static BookmarkDbUtils calls with the stored
 * Context, and adds change recording and listener callbacks on top. Most mutators first read the
 * current node and report the old and new values to an optional BookmarkChangeTracker, unless an
 * IgnoreRecord variant is used. They then write through BookmarkDbUtils and notify each registered
 * BookmarkObserver. Shared state is the observer list, a lazily cached mobile folder id and an
 * inExtensiveChanges flag that holds back add notifications until endExtensiveChanges. Static
 * helpers build title paths by climbing parent links up to the mobile folder.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.text.TextUtils;

import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {

    /**
     * Set to true in the static block, so every `!assertionsOff && ...` check below is false and
     * none of those AssertionErrors can be thrown; the stated preconditions are not enforced at
     * runtime.
     */
    private static final boolean assertionsOff;
    /**
     * Instance handed out by getInstance; destroy clears it, so the next getInstance call builds a
     * fresh manager with the context passed then.
     */
    private static BookmarkManager instance;
    public static final String PAD_BOOKMARKS_FOLDER_NAME = "bookmarks_from_pad";
    public static final String PHONE_BOOKMARKS_FOLDER_NAME = "bookmarks_from_phone";
    /**
     * Used as a title prefix: isImportedRootFolder matches titles that start with it, and
     * getImportedRootFolderAfter shows whatever follows it.
     */
    public static final String IMPORTED_BOOKMARKS_FOLDER_NAME = "bookmarks_imported-";
    private final ObserverList<BookmarkObserver> observers;
    private long cachedId;
    /**
     * Filled on the first successful lookup in getMobileFolderId; while the database has no mobile
     * folder the lookup returns null, nothing is cached, and the next call queries again.
     */
    private BookmarkId mobileFolderId;
    /**
     * Only the add methods check this flag, skipping bookmarkNodeAdded while it is true; edits,
     * moves and deletes still notify observers.
     */
    private boolean inExtensiveChanges;
    private Context context;
    /**
     * Optional; while null, no changes are recorded and moveBookmark skips its same-parent check.
     */
    private BookmarkChangeTracker changeRecorder;

    static {
        assertionsOff = true;
    }

    public BookmarkManager(Context context) {
        this.observers = new ObserverList<BookmarkObserver>();
        this.inExtensiveChanges = false;

        this.context = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored until
     * destroy resets the instance.
     */
    public static BookmarkManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkManager(context);
        }
        return instance;
    }

    /**
     * Lets the recorder release its resources, drops all observers and clears the shared instance,
     * so this object should not be used afterwards.
     */
    public void destroy() {
        if (changeRecorder != null) {
            changeRecorder.onDestroy();
        }

        if (cachedId != 0) {
            cachedId = 0;
        }
        observers.clear();

        instance = null;
    }

    public void beginExtensiveChanges() {
        inExtensiveChanges = true;
    }

    /**
     * Clears the flag and then sends extensiveChangesEnd to each observer, so they can refresh
     * once for all the adds that were not announced one by one.
     */
    public void endExtensiveChanges() {
        inExtensiveChanges = false;
        for (BookmarkObserver observer : observers) {
            observer.extensiveChangesEnd();
        }
    }

    public void addObserver(BookmarkObserver observer) {
        observers.addObserver(observer);
    }

    public void removeObserver(BookmarkObserver observer) {
        observers.removeObserver(observer);
    }

    public BookmarkNode getBookmarkById(BookmarkId id) {
        return BookmarkDbUtils.getBookmarkById(context, id);
    }

    public List<BookmarkNode> getBookmarkByURL(String url) {
        return BookmarkDbUtils.getBookmarksByURL(context, url);
    }

    public BookmarkId getMobileFolderId() {
        if (mobileFolderId == null) {
            mobileFolderId = BookmarkDbUtils.getMobileFolderId(context);
        }
        return mobileFolderId;
    }

    public List<BookmarkId> getChildIDs(BookmarkId id, boolean includeFolders,
            boolean includeBookmarks) {
        return BookmarkDbUtils.getChildIDs(context, id, includeFolders, includeBookmarks);
    }

    /**
     * The index counts folders and bookmarks together, in the order getChildIDs returns them; an
     * index at or past the end gives null, and callers must pass an index of zero or more.
     */
    public BookmarkId getChildAt(BookmarkId parent, int index) {

        List<BookmarkId> ids = getChildIDs(parent, true, true);
        if (ids.size() > index) {
            return ids.get(index);
        }

        return null;
    }

    /**
     * The recorder is told before the write, while the stored node still holds the old title. It
     * hears only a real change: isSameTitle treats null and "" as equal, so renaming "" to null
     * records nothing.
     */
    public synchronized void setBookmarkTitle(BookmarkId id, String title) {

        if (changeRecorder != null) {
            BookmarkNode bookmarkNode = getBookmarkById(id);
            if (bookmarkNode != null) {
                if (!isSameTitle(title, bookmarkNode.getTitle())) {
                    changeRecorder.onBookmarkTitleChanged(bookmarkNode.getParentId(),
                            title, bookmarkNode.getUrl(),bookmarkNode.getTitle(), bookmarkNode.isFolder());
                }
            }
        }

        // The write and the notification happen even when the title is unchanged or the node was
        // not found; observers get the node as re-read after the write.
        BookmarkDbUtils.setBookmarkTitle(context, id, title);
        BookmarkNode bookmarkNode = BookmarkDbUtils.getBookmarkById(context, id);
        for (BookmarkObserver observer : observers) {
            observer.bookmarkNodeChanged(bookmarkNode);
        }
    }

    /**
     * Works like setBookmarkTitle but for the URL, reusing isSameTitle for the comparison, so a
     * null URL and an empty URL count as the same.
     */
    public synchronized void setBookmarkUrl(BookmarkId id, String url) {
        if (!assertionsOff && id.getType() != 0) {
            throw new AssertionError();
        }

        if (changeRecorder != null) {
            BookmarkNode bookmarkNode = getBookmarkById(id);
            if (bookmarkNode != null) {
                if (!isSameTitle(url, bookmarkNode.getUrl())) {
                    changeRecorder.onBookmarkUrlChanged(bookmarkNode.getParentId(),
                            bookmarkNode.getTitle(),url,bookmarkNode.getUrl(), bookmarkNode.isFolder());
                }
            }
        }

        BookmarkDbUtils.setBookmarkUrl(context, id, url);
        BookmarkNode bookmarkNode = BookmarkDbUtils.getBookmarkById(context, id);
        for (BookmarkObserver observer : observers) {
            observer.bookmarkNodeChanged(bookmarkNode);
        }
    }

    /**
     * Observers get bookmarkNodeRemoved with a null parent, index 0 and a null node, so they learn
     * only that something was removed and must reload.
     */
    public synchronized void deleteBookmarks(List<BookmarkId> bookmarkIds) {

        deleteBookmarksInternal(bookmarkIds, false);


        for (BookmarkObserver observer : observers) {
            observer.bookmarkNodeRemoved(null, 0, null);
        }
    }

    /**
     * Same as deleteBookmarks but the tracker hears nothing; observers are still notified.
     */
    public synchronized void deleteBookmarksIgnoreRecord(List<BookmarkId> bookmarkIds) {

        deleteBookmarksInternal(bookmarkIds, true);
        for (BookmarkObserver observer : observers) {
            observer.bookmarkNodeRemoved(null, 0, null);
        }
    }

    /**
     * Works depth first. For a folder, it fetches only its child folders and recurses before
     * recording the folder itself, so folder A containing B containing C records C, B, A and
     * deletes [C], then [B], then [A]. Plain bookmarks inside a folder are not recorded one by
     * one. Ids whose node is missing are not recorded but are still passed to the delete.
     */
    private synchronized void deleteBookmarksInternal(List<BookmarkId> bookmarkIds, boolean ignoreRecord) {

        for (BookmarkId bookmarkId : bookmarkIds) {

            BookmarkNode bookmarkNode = getBookmarkById(bookmarkId);
            if (bookmarkNode != null) {

                if (bookmarkNode.isFolder()) {

                    List<BookmarkId> childIDs = getChildIDs(bookmarkId, true, false);
                    deleteBookmarksInternal(childIDs, ignoreRecord);
                }
                if (changeRecorder != null && !ignoreRecord) {
                    changeRecorder.onBookmarkDelete(bookmarkNode.getParentId(),
                            bookmarkNode.getTitle(),bookmarkNode.getUrl(), bookmarkNode.isFolder());
                }
            }
        }

        // Each recursion level deletes its own list; a folder with no subfolders still reaches
        // this line with an empty list.
        BookmarkDbUtils.deleteBookmarkByIds(context, bookmarkIds);

    }

    /**
     * The matching nodes are read first so each can be recorded before its row is gone. Nothing
     * happens when no bookmark has this URL, and observers get extensiveChangesEnd rather than
     * bookmarkNodeRemoved.
     */
    public synchronized  void deleteBookmarksByURL(String url) {
        List<BookmarkNode> bookmarkNodes = getBookmarkByURL(url);
        if (bookmarkNodes != null && bookmarkNodes.size() > 0) {
            if (changeRecorder != null) {
                for (BookmarkNode bookmarkNode : bookmarkNodes) {
                    if (bookmarkNode != null) {
                        changeRecorder.onBookmarkDelete(bookmarkNode.getParentId(), bookmarkNode.getTitle(),bookmarkNode.getUrl(),
                                bookmarkNode.isFolder());
                    }
                }
            }
            BookmarkDbUtils.deleteBookmarkByUrl(context, url);
            for (BookmarkObserver observer : observers) {
                observer.extensiveChangesEnd();
            }
        }
    }

    /**
     * With a recorder set and the node found, a move to its current parent returns early and
     * writes nothing. Without a recorder there is no such check. The bookmark must exist, since
     * its parent id is read directly below, and newParentId must not be null.
     */
    public synchronized void moveBookmark(BookmarkId bookmarkId, BookmarkId newParentId,
            int index) {

        if (changeRecorder != null) {
            BookmarkNode bookmarkNode = getBookmarkById(bookmarkId);
            if (bookmarkNode != null) {
                if (!newParentId.equals(bookmarkNode.getParentId())) {
                    changeRecorder.onBookmarkMoved(newParentId, bookmarkNode.getTitle(),bookmarkNode.getUrl(),
                            bookmarkNode.getParentId(), bookmarkNode.isFolder());
                } else {
                    return;
                }
            }
        }

        BookmarkNode oldParent;
        BookmarkNode newParent;
        BookmarkNode bookmarkNote = BookmarkDbUtils.getBookmarkById(context, bookmarkId);
        // The old parent is read before the move, because afterwards the node's parent id points
        // at the new folder.
        oldParent = BookmarkDbUtils.getBookmarkById(context, bookmarkNote.getParentId());
        newParent = BookmarkDbUtils.getBookmarkById(context, newParentId);
        // If the target folder does not exist, nothing is moved and no observer is told.
        if (newParent != null) {
            BookmarkDbUtils.moveBookmark(context, bookmarkId, newParentId);
            for (BookmarkObserver observer : observers) {
                // Positions are always sent as 0, so observers learn which folders changed but not
                // where in them.
                observer.bookmarkNodeMoved(oldParent, 0, newParent, 0);
            }
        }
    }

    /**
     * Returns true when the mobile folder was missing and the database was initialised, false when
     * it already existed. The cache stays null after the init, so the next getMobileFolderId reads
     * the new id.
     */
    public synchronized boolean initBookmarkDb() {
        if (getMobileFolderId() == null) {
            BookmarkDbUtils.initBookmarkDb(context);
            return true;
        }

        return false;
    }

    /**
     * The title is first made unique under the parent: adding "Work" where "Work" and "Work1"
     * exist creates "Work2". The final title is recorded with an empty URL and the folder flag
     * set. The index is only passed on to observers.
     */
    public synchronized BookmarkId addFolder(BookmarkId parent, int index, String title) {
        if (!assertionsOff && index < 0) {
            throw new AssertionError();
        }
        if (!assertionsOff && title == null) {
            throw new AssertionError();
        }
        title = fixAddedFolderTitle(parent, title);
        if (changeRecorder != null) {
            changeRecorder.onBookmarkAdd(parent, title,"", true);
        }

        BookmarkId bookmarkId = BookmarkDbUtils.addFolder(context, parent, title);
        if (!inExtensiveChanges) {
            BookmarkNode parentNode = BookmarkDbUtils.getBookmarkById(context, parent);
            for (BookmarkObserver observer : observers) {
                observer.bookmarkNodeAdded(parentNode, index);
            }
        }
        return bookmarkId;
    }

    /**
     * Does not rename: if any child of the parent, folder or bookmark, already has this exact
     * title, that child's id is returned and nothing is written, so repeated calls with one title
     * give one id.
     */
    public synchronized BookmarkId addFolderIgnoreRecord(BookmarkId parent, int index, String title) {
        if (!assertionsOff && index < 0) {
            throw new AssertionError();
        }
        if (!assertionsOff && title == null) {
            throw new AssertionError();
        }
        BookmarkId id = hasSameTitleUnderParent(parent, title);
        if (id != null) {
            return id;
        }
        BookmarkId bookmarkId = BookmarkDbUtils.addFolder(context, parent, title);
        if (!inExtensiveChanges) {
            BookmarkNode parentNode = BookmarkDbUtils.getBookmarkById(context, parent);
            for (BookmarkObserver observer : observers) {
                observer.bookmarkNodeAdded(parentNode, 0);
            }
        }
        return bookmarkId;
    }

    /**
     * Returns null and neither writes nor records when the title or URL is null or empty.
     * Observers get index 0 whatever index was passed.
     */
    public synchronized BookmarkId addBookmark(BookmarkId parent, int index, String title, String url) {
        if (!TextUtils.isEmpty(title) &&
            !TextUtils.isEmpty(url)) {
            if (!assertionsOff && index < 0) {
                throw new AssertionError();
            }
            if (!assertionsOff && title == null) {
                throw new AssertionError();
            }
            if (!assertionsOff && url == null) {
                throw new AssertionError();
            }

            if (changeRecorder != null) {
                changeRecorder.onBookmarkAdd(parent, title,url, false);
            }

            BookmarkId bookmarkId = BookmarkDbUtils.addBookmark(context, parent, title, url);
            if (!inExtensiveChanges) {
                BookmarkNode parentNode = BookmarkDbUtils.getBookmarkById(context, parent);
                for (BookmarkObserver observer : observers) {
                    observer.bookmarkNodeAdded(parentNode, 0);
                }
            }
            return bookmarkId;
        }

        return null;
    }

    /**
     * Same as addBookmark but without recording; duplicate titles or URLs are not checked, so
     * repeated calls add repeated rows.
     */
    public synchronized BookmarkId addBookmarkIgnoreRecord(BookmarkId parent, int index, String title, String url) {
        if (!TextUtils.isEmpty(title) &&
            !TextUtils.isEmpty(url)) {
            if (!assertionsOff && index < 0) {
                throw new AssertionError();
            }
            if (!assertionsOff && title == null) {
                throw new AssertionError();
            }
            if (!assertionsOff && url == null) {
                throw new AssertionError();
            }

            BookmarkId bookmarkId = BookmarkDbUtils.addBookmark(context, parent, title, url);
            if (!inExtensiveChanges) {
                BookmarkNode parentNode = BookmarkDbUtils.getBookmarkById(context, parent);
                for (BookmarkObserver observer : observers) {
                    observer.bookmarkNodeAdded(parentNode, 0);
                }
            }
            return bookmarkId;
        }

        return null;
    }

    /**
     * Checks a new title for a rename. Any non-empty title is valid for a bookmark, and a folder
     * may keep its own title. Otherwise the title is rejected if any sibling, folder or bookmark,
     * already uses it exactly. The id must refer to an existing node.
     */
    public boolean isValidTitle(BookmarkId id, String title) {
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        BookmarkNode node = getBookmarkById(id);
        if (!node.isFolder()) {
            return true;
        }

        if (title.equals(node.getTitle())) {
            return true;
        }

        BookmarkId parentId = node.getParentId();
        if (parentId != null) {
            List<BookmarkId> ids = getChildIDs(parentId, true, true);
            if (ids != null && ids.size() > 0) {
                for (BookmarkId childId : ids) {
                    if (title.equals(getBookmarkById(childId).getTitle())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the first child whose title equals the given one exactly and case-sensitively, or
     * null when there is none or the parent has no children. The title must not be null; a child
     * with a null title simply does not match.
     */
    public BookmarkId hasSameTitleUnderParent(BookmarkId parentId, String title) {
        List<BookmarkId> ids = getChildIDs(parentId, true, true);
        if (ids != null && ids.size() > 0) {
            for (BookmarkId childId : ids) {
                if (title.equals(getBookmarkById(childId).getTitle())) {
                    return childId;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * An empty or null title becomes "New"; if "New" and "New1" already exist under the parent,
     * the loop tries "New1" and then returns "New2".
     */
    public String fixAddedFolderTitle(BookmarkId parentId, String title) {
        if (TextUtils.isEmpty(title)) {
            title = "New";
        }

        // Append an increasing number, starting at 1, until the title is unique under the parent.
        String newTitle = title;
        int i = 0;
        while (hasSameTitleUnderParent(parentId, newTitle) != null) {
            newTitle = title + (++i);
        }

        return newTitle;
    }

    /**
     * True only for a folder whose title starts with the import prefix and whose parent is the
     * mobile folder; "bookmarks_imported-3" under any other folder gives false.
     */
    public boolean isImportedRootFolder(BookmarkId folderId) {
        BookmarkNode folderNode = getBookmarkById(folderId);
        String folderTitle = folderNode.getTitle();
        if (!TextUtils.isEmpty(folderTitle) &&
                folderTitle.startsWith(IMPORTED_BOOKMARKS_FOLDER_NAME)) {
            BookmarkId parentId = folderNode.getParentId();
            return parentId != null && parentId.equals(getMobileFolderId());
        } else {
            return false;
        }
    }

    /**
     * Gives the title's text after the import prefix, in parentheses: "bookmarks_imported-3" gives
     * "(3)", while "bookmarks_imported-0" or the bare prefix gives "".
     */
    public String getImportedRootFolderAfter(BookmarkId folderId) {
        String folderTitle = getBookmarkById(folderId).getTitle();
        String after;
        try {
            after = folderTitle.substring(IMPORTED_BOOKMARKS_FOLDER_NAME.length());
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
            after = "";
        }
        if (TextUtils.isEmpty(after) || "0".equals(after)) {
            return "";
        }

        return "(" + after + ")";
    }

    /**
     * phone selects which fixed folder name to expect; the title must match it exactly and the
     * folder must sit directly under the mobile folder.
     */
    public boolean isExternalRootFolder(BookmarkId folderId, boolean phone) {
        BookmarkNode folderNode = getBookmarkById(folderId);
        if (folderNode == null) {
            return false;
        }

        String expectTitle = phone ? PHONE_BOOKMARKS_FOLDER_NAME : PAD_BOOKMARKS_FOLDER_NAME;

        if (!expectTitle.equals(folderNode.getTitle())) {
            return false;
        }

        BookmarkId parentId = folderNode.getParentId();
        return parentId != null && parentId.equals(getMobileFolderId());
    }

    /**
     * The path runs from the top ancestor reached down to the node, so index 1 is the folder
     * directly below it. For mobile/bookmarks_from_phone/news/page, index 1 is
     * "bookmarks_from_phone" and the result is true; the external folder itself also counts. A
     * missing node gives an empty path and false.
     */
    public boolean isExternalBookmark(BookmarkId bookmarkId) {
        BookmarkNode bookmarkNode = getBookmarkById(bookmarkId);
        List<String> path = getBookmarkPathIncludeSelf(this, bookmarkId);
        if (path.size() <= 0) {
            return false;
        }
        String parentFolder = path.size() == 1 ? bookmarkNode.getTitle() : path.get(1);
        return PAD_BOOKMARKS_FOLDER_NAME.equals(parentFolder)
                || PHONE_BOOKMARKS_FOLDER_NAME.equals(parentFolder);
    }

    /**
     * Passing null turns recording off for all later changes.
     */
    public void setMelsaVioBookmarksChangeRecorder(BookmarkChangeTracker changeRecorder) {
        this.changeRecorder = changeRecorder;
    }

    /**
     * Titles are listed from the highest ancestor reached down to the node itself. The climb stops
     * after adding the mobile folder's title, or at a missing or non-folder parent. A missing node
     * gives an empty list, and the mobile folder gives only its own title.
     */
    public static List<String> getBookmarkPathIncludeSelf(BookmarkManager bookmarkManager, BookmarkId bookmarkId) {
        List<String> result = new ArrayList<>();
        BookmarkNode node = bookmarkManager.getBookmarkById(bookmarkId);
        if (node != null) {
            result.add(0, node.getTitle());
        } else {
            return result;
        }

        if (node != null && node.getParentId() != null && !bookmarkId.equals(bookmarkManager.getMobileFolderId())) {
            appendParentTitles(bookmarkManager, node.getParentId(), result);
        }

        return result;
    }

    /**
     * Same as getBookmarkPathIncludeSelf without the node's own title; the list is empty when the
     * node is missing, has no parent or is the mobile folder.
     */
    public static List<String> getBookmarkPath(BookmarkManager bookmarkManager, BookmarkId bookmarkId) {
        List<String> result = new ArrayList<>();
        BookmarkNode node = bookmarkManager.getBookmarkById(bookmarkId);
        if (node != null && node.getParentId() != null && !bookmarkId.equals(bookmarkManager.getMobileFolderId())) {
            appendParentTitles(bookmarkManager, node.getParentId(), result);
        }

        return result;
    }

    /**
     * Each call inserts at index 0, so deeper calls put higher ancestors first; recursion depth
     * equals the node's nesting depth.
     */
    private static void appendParentTitles(BookmarkManager bookmarkManager, BookmarkId parentId, List<String> result) {
        BookmarkNode parentNode = bookmarkManager.getBookmarkById(parentId);
        if (parentNode != null && parentNode.isFolder()) {
            result.add(0, parentNode.getTitle());
        } else {
            return;
        }

        if (parentNode != null && parentNode.getParentId() != null && !parentId.equals(bookmarkManager.getMobileFolderId())) {
            appendParentTitles(bookmarkManager, parentNode.getParentId(), result);
        }
    }

    // Null and empty strings count as equal to each other.
    private boolean isSameTitle(String title1, String title2) {
        if (TextUtils.isEmpty(title1) && TextUtils.isEmpty(title2)) {
            return true;
        }

        // When exactly one side is null or empty they differ, so "" against "a" gives false;
        // otherwise the strings are compared exactly.
        if (!TextUtils.isEmpty(title1) && !TextUtils.isEmpty(title2)) {
            return title1.equals(title2);
        } else {
            return false;
        }
    }

    /**
     * Uses the context passed in, not the one stored at construction.
     */
    public synchronized ArrayList<BookmarkNode> getAllUrlBookmarks(Context context) {
        return BookmarkDbUtils.getAllUrlBookmarks(context);
    }

    /**
     * Every callback except extensiveChangesBegin and extensiveChangesEnd forwards to
     * bookmarkModelChanged by default, so a subclass only has to implement that one method and may
     * override the rest for finer handling.
     */
    public abstract static class BookmarkObserver {

        public void bookmarkModelLoaded() {
            bookmarkModelChanged();
        }

        public void bookmarkNodeChanged(BookmarkNode node) {
            bookmarkModelChanged();
        }

        public void bookmarkNodeAdded(BookmarkNode parent, int index) {
            bookmarkModelChanged();
        }

        public void bookmarkNodeMoved(BookmarkNode oldParent, int oldIndex, BookmarkNode newParent,
                int newIndex) {
            bookmarkModelChanged();
        }

        /**
         * With ignoreRecord true the event is dropped; otherwise it goes on to the three-argument
         * form. This class's delete methods call the three-argument form directly.
         */
        public void bookmarkNodeRemoved(BookmarkNode parent, int oldIndex, BookmarkNode node, boolean ignoreRecord) {
            if (ignoreRecord) {
                return;
            }
            bookmarkNodeRemoved(parent, oldIndex, node);
        }

        public void bookmarkNodeRemoved(BookmarkNode parent, int oldIndex, BookmarkNode node) {
            bookmarkModelChanged();
        }

        public void bookmarkAllUserNodesRemoved() {
            bookmarkModelChanged();
        }

        public void bookmarkNodeChildrenReordered(BookmarkNode node) {
            bookmarkModelChanged();
        }

        /**
         * Does nothing by default, and beginExtensiveChanges in this class does not call it.
         */
        public void extensiveChangesBegin() {
        }

        /**
         * Does nothing by default; this class calls it from endExtensiveChanges and
         * deleteBookmarksByURL.
         */
        public void extensiveChangesEnd() {
        }

        public abstract void bookmarkModelChanged();
    }
}
