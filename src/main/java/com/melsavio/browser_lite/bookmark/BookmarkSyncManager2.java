/*
 * Synchronizes the mobile bookmark folder through a file format that holds one tree for the phone
 * and one for the pad. readBookmarksFromBridge writes the current mobile folder into such a file,
 * putting everything except the other device's folder into this device's tree and that folder into
 * the other tree. readBookmarksFromFile loads a file into localTree and remoteTree and replays the
 * change tracker's recorded edits on top, after which addNodeTreeToBookmarks replaces the mobile
 * folder with the merged trees. onLogin snapshots the folder to
 * bookmarks_changed_temp_before_login and starts recording; onLogout either restores that snapshot
 * or keeps the bookmarks and deletes it.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melsavio.browser_lite.util.AppUtils;

import java.io.File;
import java.util.List;

public class BookmarkSyncManager2 {
    public static final String CURRENT_BOOKMARKS_VERSION_KEY = "current_bookmarks_version_key";

    /**
     * Folder for this class's temporary files, filled by initTmpFolder; it is static and set again
     * by each constructor.
     */
    public static String TMP_FOLDER;

    private Context context;
    private BookmarkManager bookmarkModel;

    private SharedPreferences prefs;

    //整理后的两个书签树，用于登陆时同步使用
    private BookmarkTree localTree;//本机的书签树
    /**
     * Both trees are set only by readBookmarksFromFile and emptied by addNodeTreeToBookmarks, so
     * those two calls must happen in that order.
     */
    private BookmarkTree remoteTree;//另一端的书签树

    //书签变化记录
    private BookmarkChangeTracker changeTracker;
    /**
     * Decides which of the helper's two trees and source names count as this device's.
     */
    private final boolean isPad;

    /**
     * Shares the tracker singleton, so the tracker's lists seen here are the same ones the
     * bookmark model feeds.
     */
    public BookmarkSyncManager2(Context context, BookmarkManager bm, boolean isPad) {
        this.context = context;
        this.bookmarkModel = bm;
        this.isPad = isPad;
        initTmpFolder(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        changeTracker = BookmarkChangeTracker.getInstance(this.context, this.bookmarkModel);
    }

    /**
     * On a pad the pad tree is local and the phone tree remote; on a phone the reverse, as
     * selectRemoteTree mirrors.
     */
    private BookmarkTree selectLocalTree(BookmarksSyncHelper helper) {
        return isPad ? helper.getPadTree() : helper.getPhoneTree();
    }

    private BookmarkTree selectRemoteTree(BookmarksSyncHelper helper) {
        return isPad ? helper.getPhoneTree() : helper.getPadTree();
    }

    /**
     * On a phone the local root is titled bookmarks_from_phone, and a folder named
     * bookmarks_from_pad under mobile is treated as the remote device's; these titles are also the
     * ones the tracker skips when seeding.
     */
    private String localSourceName() {
        return isPad ? "bookmarks_from_pad" : "bookmarks_from_phone";
    }

    private String remoteSourceName() {
        return isPad ? "bookmarks_from_phone" : "bookmarks_from_pad";
    }

    /**
     * Falls back from external files, to external cache, to the public external storage directory.
     */
    private void initTmpFolder(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) {
            externalDir = context.getExternalCacheDir();
        }
        if (externalDir == null) {
            externalDir = Environment.getExternalStorageDirectory();
        }
        try {
            TMP_FOLDER = externalDir.getAbsolutePath();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * When synchronizing, the snapshot goes to bookmarks_temp_1; otherwise it replaces the
     * pre-login snapshot, deleting any older file first. Returns the path written, or "" when
     * there is no model or the save fails.
     */
    public String readBookmarksFromBridge(boolean synchronizing) {
        String path = "";
        if (synchronizing) {
            path = TMP_FOLDER + "/bookmarks_temp_1";
        } else {
            path = TMP_FOLDER + "/bookmarks_changed_temp_before_login";
            try {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }


        //再读取书签树
        if (bookmarkModel == null) return "";

        BookmarksSyncHelper helper = new BookmarksSyncHelper();

        //先确定本机从平板还是手机里来
        BookmarkTree localFromTree = selectLocalTree(helper);
        BookmarkTree remoteFromTree = selectRemoteTree(helper);

        //获得本地来源名 和 远程来源名
        String localName = localSourceName();
        String remoteName = remoteSourceName();

        //从本机中选中mobile folder下所有子节点
        BookmarkId mobileId = bookmarkModel.getMobileFolderId();
        // Local root named after this device; it receives every mobile child except the remote
        // device's folder.
        BookmarkTree.TreeNode fromRoot = localFromTree.createRootNode(localName, "", true);

        //找到对应的子树，从列表中去除，最后单独处理
        BookmarkId subId = null;
        // Only the first folder titled with the remote name is taken; it is removed from the list
        // so it is not copied into the local tree, and its contents instead become the remote
        // root's children.
        List<BookmarkId> children = bookmarkModel.getChildIDs(mobileId, true, true);
        for (BookmarkId child : children) {
            BookmarkNode node = bookmarkModel.getBookmarkById(child);
            if (node.isFolder() &&
                    TextUtils.equals(remoteName, node.getTitle())) {
                subId = child;
                break;
            }
        }
        if (subId != null) {
            children.remove(subId);
        }

        //复制到本地的树里
        if (bookmarkModel == null) return "";

        for (BookmarkId child : children) {
            BookmarkNode node = bookmarkModel.getBookmarkById(child);
            BookmarkTree.TreeNode newNode = localFromTree.addNode(node.getTitle(), node.getUrl(), node.isFolder(), fromRoot);
            if (node.isFolder()) {
                copyChildren(localFromTree, newNode, child);
            }
        }

        //找到对应的子书签，单独处理
        if (subId != null) {
            //创建远程文件夹
            BookmarkTree.TreeNode toRoot = remoteFromTree.createRootNode(remoteName, "", true);
            copyChildren(remoteFromTree, toRoot, subId);
        }

        //获取NTP信息
        NtpChangeRecorder recorder = NtpChangeRecorder.getInstance(context);
        // The recorder's two NTP strings are ordered by device kind: on a pad its own data is
        // passed first, on a phone its other data is passed first.
        String localNtp = isPad ? recorder.getNtpDataString() : recorder.getOtherNtpDataString();
        String other = isPad ? recorder.getOtherNtpDataString() : recorder.getNtpDataString();
        boolean saved = helper.saveToFile(path, localNtp, other);
        path = saved ? path : "";
        return path;
    }

    /**
     * 复制子树
     */
    private void copyChildren(BookmarkTree tree, BookmarkTree.TreeNode newParent, BookmarkId oldParent) {
        List<BookmarkId> children = bookmarkModel.getChildIDs(oldParent, true, true);
        for (BookmarkId child : children) {
            BookmarkNode node = bookmarkModel.getBookmarkById(child);
            if (tree != null && node != null) {
                BookmarkTree.TreeNode newNode = tree.addNode(node.getTitle(), node.getUrl(), node.isFolder(), newParent);
                if (node.isFolder()) {
                    copyChildren(tree, newNode, child);
                }
            }
        }
    }

    /**
     * Uses a freshly cleared helper, replays local changes onto this device's tree and external
     * changes onto the other tree, and then hands the file's pad and phone NTP data to the
     * recorder.
     */
    public void readBookmarksFromFile(String path) {
        BookmarksSyncHelper helper = new BookmarksSyncHelper();
        helper.clear();
        helper.initFromFile(path);
        localTree = selectLocalTree(helper);
        remoteTree = selectRemoteTree(helper);

        //应用本端记录的变化
        applyChanges(localTree);
        //应用另一端记录的变化
        applyExternalChanges(remoteTree);

        //获取平板和手机的Ntp信息
        String padNtp = helper.getPadNtp();
        String phoneNtp = helper.getPhoneNtp();
        //处理Ntp信息
        NtpChangeRecorder.getInstance(context).onDownloadFinished(padNtp, phoneNtp);
    }

    /**
     * Needs readBookmarksFromFile first, since it reads localTree and remoteTree. The tracker is
     * cleared because its edits are now merged into the trees. The local root's children go
     * directly under mobile and the remote root is appended as one folder: for a phone with local
     * children A and B, mobile becomes A, B, bookmarks_from_pad.
     */
    public void addNodeTreeToBookmarks() {
        if (bookmarkModel == null) return;
        //清楚自己的记录
        changeTracker.clear();

        bookmarkModel.beginExtensiveChanges();

        //清空mobile文件夹
        clearMobileFolder();

        pushRootChildren(localTree);

        pushRoot(remoteTree);

        bookmarkModel.endExtensiveChanges();

        localTree.clear();
        remoteTree.clear();
    }


    /**
     * Resolves each change's parent to a title path through the model's current state, drops the
     * first element (the mobile folder) and looks the rest up in the tree. A path of one element
     * or fewer is skipped, and so is a parent that is not found.
     */
    private void applyExternalChanges(BookmarkTree tree) {
        if (changeTracker.externalHasChanged()) {
            List<BookmarkChange> list = changeTracker.getExternalList();
            for (BookmarkChange change : list) {
                if (change == null) continue;

                List<String> path = BookmarkManager.getBookmarkPathIncludeSelf(bookmarkModel, change.mParent);
                if (path.size() > 1) {
                    path.remove(0);//mobile_node
                    BookmarkTree.TreeNode parent = tree.findNodeByPath(path);
                    applyChange(change, tree, parent);
                }
            }
        }
    }

    private void applyChanges(BookmarkTree tree) {
        applyChangesToTree(tree);
    }

    /**
     * Unlike the external case, the path is passed whole. A MOVE finds the node under its old
     * parent by title, URL and folder flag, and moves it only if both that node and the new parent
     * exist; other types go to applyChange.
     */
    private void applyChangesToTree(BookmarkTree tree) {
        if (changeTracker.hasChanged()) {
            List<BookmarkChange> list = changeTracker.getList();

            for (BookmarkChange change : list) {
                if (change == null) continue;
                if (BookmarkChange.CHANGE_TYPE_MOVE == change.mType) {
                    //查找旧的，删除
                    BookmarkTree.TreeNode oldParent = tree
                            .findNodeByPath(BookmarkManager.getBookmarkPathIncludeSelf(bookmarkModel, change.mOldParent));

                    if (oldParent != null) {
                        BookmarkTree.TreeNode moveNode = tree.findNode(oldParent,
                                change.mTitle, change.mUrl, change.mIsFolder);

                        //查找新的，加入
                        BookmarkTree.TreeNode newParent = tree
                                .findNodeByPath(BookmarkManager.getBookmarkPathIncludeSelf(bookmarkModel, change.mParent));

                        if (moveNode != null && newParent != null) {
                            oldParent.removeChild(moveNode);
                            newParent.addChild(moveNode);
                        }
                    }
                } else {
                    BookmarkTree.TreeNode parent = tree
                            .findNodeByPath(BookmarkManager.getBookmarkPathIncludeSelf(bookmarkModel, change.mParent));

                    applyChange(change, tree, parent);
                }
            }
        }
    }

    //清除本地记录
    public void clearRecord() {
        // Also deletes the tracker's persisted change file.
        if (changeTracker != null) changeTracker.clear();
    }

    //有无更改记录
    public boolean hasRecord() {
        if (changeTracker != null) {
            return changeTracker.hasChanged() || changeTracker.externalHasChanged();
        }
        return false;
    }

    /**
     * A change whose parent was not found is dropped. ADD is skipped when an identical node
     * already exists, so duplicates do not multiply. DELETE removes the first match. MODIFY_TITLE
     * matches on the old title and MODIFY_URL on the old URL. Any other type, including MOVE,
     * leaves the tree unchanged.
     */
    private void applyChange(BookmarkChange change, BookmarkTree tree, BookmarkTree.TreeNode parent) {
        if (parent == null) return;

        switch (change.mType) {
            case BookmarkChange.CHANGE_TYPE_ADD:
                BookmarkTree.TreeNode newNode = tree.findNode(parent, change.mTitle, change.mUrl, change.mIsFolder);
                if (newNode == null) {
                    tree.addNode(change.mTitle, change.mUrl, change.mIsFolder, parent);
                }
                break;

            case BookmarkChange.CHANGE_TYPE_DELTE:
                BookmarkTree.TreeNode delNode = tree.findNode(parent, change.mTitle, change.mUrl, change.mIsFolder);
                if (delNode == null) return;
                parent.removeChild(delNode);
                break;

            case BookmarkChange.CHANGE_TYPE_MODIFY_TITLE:
                BookmarkTree.TreeNode titleNode = tree.findNode(parent, change.mOldTitle, change.mUrl, change.mIsFolder);
                if (titleNode == null) return;
                titleNode.mTitle = change.mTitle;
                break;

            case BookmarkChange.CHANGE_TYPE_MODIFY_URL:
                BookmarkTree.TreeNode urlNode = tree.findNode(parent, change.mTitle, change.mOldUrl, change.mIsFolder);
                if (urlNode == null) return;
                urlNode.mUrl = change.mUrl;
                break;

            default:
                break;
        }
    }

    /**
     * 清空mobile节点
     */
    private void clearMobileFolder() {
        //删除所有的内容
        BookmarkId mobileId = bookmarkModel.getMobileFolderId();
        // Only the direct children are passed; their subtrees go with them through the model's
        // delete.
        List<BookmarkId> children = bookmarkModel.getChildIDs(mobileId, true, true);
        deleteBookmarks(children);
    }

    /**
     * The root node itself is not added; its children are appended directly under the mobile
     * folder.
     */
    private void pushRootChildren(BookmarkTree tree) {
        BookmarkId mobileId = bookmarkModel.getMobileFolderId();
        BookmarkTree.TreeNode root = tree.getRootNode();
        if (root != null && root.mChildren != null && root.mChildren.size() > 0) {
            for (BookmarkTree.TreeNode node : root.mChildren) {
                addTreeNode(mobileId, node);
            }
        }
    }

    /**
     * Adds the whole root as a single folder under mobile; a null root adds nothing because
     * addTreeNode returns early.
     */
    private void pushRoot(BookmarkTree tree) {
        BookmarkId mobileId = bookmarkModel.getMobileFolderId();
        BookmarkTree.TreeNode root = tree.getRootNode();
        addTreeNode(mobileId, root);
    }

    /**
     * The index is the parent's current child count, so each node is appended at the end and the
     * tree's order is kept. A folder's children are added only when the folder was created, that
     * is, when a non-null id was returned.
     */
    private void addTreeNode(BookmarkId parent, BookmarkTree.TreeNode node) {
        if (node == null) return;

        List<BookmarkId> subs = bookmarkModel.getChildIDs(parent, true, true);

        String title = node.mTitle;
        String url = node.mUrl;
        int index = subs.size();

        if (node.isFolder) {
            BookmarkId subParent = bookmarkModel.addFolderIgnoreRecord(parent, index, title);
            if (subParent != null && node.mChildren != null && node.mChildren.size() > 0) {
                for (BookmarkTree.TreeNode child : node.mChildren) {
                    addTreeNode(subParent, child);
                }
            }
        } else {
            bookmarkModel.addBookmarkIgnoreRecord(parent, index, title, url);
        }
    }

    /**
     * 根据ID批量删除书签
     */
    private void deleteBookmarks(List<BookmarkId> ids) {
        bookmarkModel.deleteBookmarksIgnoreRecord(ids);
    }

    //退出登录时，参数表明是否保持书签不变
    public void onLogout(boolean keepBookmark) {
        //先清空自己已经记录的变化
        if (changeTracker != null) changeTracker.onLogOut();
        if (!keepBookmark) {
            bookmarkModel.beginExtensiveChanges();
            clearMobileFolder();//单纯清空就行
            bookmarkModel.endExtensiveChanges();
        } else {
            //保持书签时，删除登录前保存的书签
            try {
                String path = TMP_FOLDER + "/bookmarks_changed_temp_before_login";
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }

        // The second onLogOut clears the lists and the change file again, after the restore has
        // run.
        if (changeTracker != null) {
            //不保持书签时，恢复登录前的书签
            if (!keepBookmark) restoreFromBeforeLogin();
            //changeResorder更新状态，并清空其他保存的信息
            changeTracker.onLogOut();
        }

        //删除后清空用户变化记录
        clearRecord();
    }

    //登录时的处理
    public void onLogin() {
        //为了获取本机和远程的书签树，读取本机的书签树到文件
        readBookmarksFromBridge(false);

        //从第一次同步起开始记录更新信息
        clearRecord();

        //改变更新信息的记录器的状态，可以进行记录了
        if (changeTracker != null) {
            changeTracker.onLogIn();
        }
    }

    //在不保持书签时，将登陆前的数据恢复回来
    private void restoreFromBeforeLogin() {
        // Rebuilds the mobile folder from the pre-login snapshot in the same way
        // addNodeTreeToBookmarks does, but with local trees, so the fields used by a sync are left
        // untouched.
        if (changeTracker != null) {
            BookmarksSyncHelper helper = new BookmarksSyncHelper();
            helper.clear();
            String path = TMP_FOLDER + "/bookmarks_changed_temp_before_login";
            helper.initFromFile(path);
            BookmarkTree localTree = selectLocalTree(helper);
            BookmarkTree remoteTree = selectRemoteTree(helper);
            //清空自己的记录
            changeTracker.clear();
            bookmarkModel.beginExtensiveChanges();

            //清空mobile文件夹
            clearMobileFolder();

            pushRootChildren(localTree);

            pushRoot(remoteTree);
            bookmarkModel.endExtensiveChanges();
        }
    }
}
