/*
 * Shows the bookmarks of one folder as a right-aligned panel, 300dp wide, and lets the user browse
 * them or, in edit mode, select, rename, move, delete, import and create bookmarks and folders.
 * reload() rebuilds every row from BookmarkManager for currentFolderId, and the row views call
 * back into onSelectItem and intoFolder. onClick handles each toolbar action and then usually
 * calls reload(). Four fields are shared by all of these: currentFolderId, editMode, selectedItems
 * and the folderTitles path stack. getView() must be called before the panel is shown, because it
 * resets the panel to browse mode in the mobile bookmarks folder.
 */
package org.chromium.chrome.shell.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.login.LoginManager;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.bookmark.BookmarkEditItem;
import com.melsavio.browser_lite.bookmark.BookmarkEditItemListener;
import com.melsavio.browser_lite.bookmark.BookmarkId;
import com.melsavio.browser_lite.bookmark.BookmarkImporter;
import com.melsavio.browser_lite.bookmark.BookmarkItemListener;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.BookmarkNode;
import com.melsavio.browser_lite.bookmark.BookmarkPopup;
import com.melsavio.browser_lite.bookmark.ContentDialog;
import com.melsavio.browser_lite.bookmark.ContentTreeFolderItem;
import com.melsavio.browser_lite.bookmark.ContentTreeUrlItem;
import com.melsavio.browser_lite.bookmark.ImportDialog;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.BookmarkDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BookmarkPanel implements View.OnClickListener, BookmarkItemListener {
    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath();

    private Context context;
    private BrowserUi mainController;
    private TabManager mTabManager;
    private ViewGroup root;
    /**
     * Panel width in pixels, converted from 300dp, and applied as the root's layout width.
     */
    private int itemWidth;

    private BookmarkManager bookmarkModel;
    /**
     * Folder whose children are listed; each toolbar action that changes folders sets this and
     * then calls reload().
     */
    private BookmarkId currentFolderId;
    /**
     * Node for currentFolderId, looked up again on each reload(); the back action reads its parent
     * id from it.
     */
    private BookmarkNode currentFolder;

    private ScrollView scrollView;
    private LinearLayout container;
    private View managerButton;
    private View addButton;
    private View emptyView;

    private LinearLayout topEditLayout, buttonContainer, selectAllLayout, backFolderLayout;
    private View backFolderLine;
    private TextView selectAllText, deleteText, modifyText, doneText, backFolderTitle, importText,
                    newFolderText, moveToText;
    private CheckBox selectAllCheckbox;

    /**
     * Titles of the folders entered below the mobile folder, outermost first, joined with "/" in
     * the back bar; it is cleared whenever the panel returns to the mobile folder.
     */
    private Stack<String> folderTitles = new Stack<String>();

    /**
     * Ids checked through onSelectItem; reload() empties it, so every rebuild drops the selection.
     */
    private ArrayList<BookmarkId> selectedItems = new ArrayList<>();
    private boolean editMode = false;
    private ImportDialog importDialog = null;
    private ContentDialog deleteDialog = null;
    /**
     * Inline row for a folder just created by the new-folder button while its name is edited;
     * while it is non-null, the next onClick only drops its focus.
     */
    private BookmarkEditItem editItem;

    /**
     * The context must be an Activity, because BrowserUi.getInstance receives it after a cast; all
     * clickable views are routed to onClick.
     */
    public BookmarkPanel(Context context) {
        this.context = context;
        mTabManager = TabManager.getInstance(context);
        mainController = BrowserUi.getInstance((Activity) context);
        itemWidth = AppUtils.dp2px(context, 300.0F);

        root = (ViewGroup) LayoutInflater.from(context).inflate(
                        R.layout.melsavio_right_bookmarks_layout, null, false);
        // Right gravity docks the panel against the right edge of its FrameLayout parent at full
        // height.
        root.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        bookmarkModel = BookmarkManager.getInstance(context);

        scrollView = (ScrollView) root.findViewById(R.id.scrollview);
        container = (LinearLayout) root.findViewById(R.id.bookmarks_container);
        managerButton = root.findViewById(R.id.bookmarks_manager);
        addButton = root.findViewById(R.id.bookmarks_add);
        emptyView = root.findViewById(R.id.empty_view);

        topEditLayout = (LinearLayout) root.findViewById(R.id.top_view_edit);
        buttonContainer = (LinearLayout) root.findViewById(R.id.btn_container);
        selectAllLayout = (LinearLayout) root.findViewById(R.id.bookmark_select_all_layout);
        backFolderLayout = (LinearLayout) root.findViewById(R.id.back_folder_layout);
        backFolderLine = root.findViewById(R.id.back_folder_line);

        selectAllText = (TextView) root.findViewById(R.id.bookmark_select_all);
        deleteText = (TextView) root.findViewById(R.id.bookmark_delete);
        modifyText = (TextView) root.findViewById(R.id.bookmark_modify);
        doneText = (TextView) root.findViewById(R.id.bookmark_done);
        backFolderTitle = (TextView) root.findViewById(R.id.back_folder_title);
        importText = (TextView) root.findViewById(R.id.btn_import);
        newFolderText = (TextView) root.findViewById(R.id.btn_newfolder);
        moveToText = (TextView) root.findViewById(R.id.btn_moveto);
        selectAllCheckbox = (CheckBox) root.findViewById(R.id.bookmark_checkbox);

        deleteText.setOnClickListener(this);
        doneText.setOnClickListener(this);
        modifyText.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);
        moveToText.setOnClickListener(this);
        newFolderText.setOnClickListener(this);
        importText.setOnClickListener(this);
        backFolderLayout.setOnClickListener(this);
        selectAllCheckbox.setOnClickListener(this);
        managerButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    // 显示书签列表
    public View getView() {
        // Every call returns to browse mode in the mobile folder, whatever folder or mode was left
        // open before.
        setEditMode(false);
        currentFolderId = bookmarkModel.getMobileFolderId(); // 默认先显示移动书签
        reload();

        return root;
    }

    /**
     * Only clearFocus acts: it drops the inline edit row and rebuilds the list so the renamed
     * folder shows as a normal row. The gesture callbacks return false, which does not consume the
     * event.
     */
    private BookmarkEditItemListener editListener = new BookmarkEditItemListener() {

        @Override
        public void clearFocus() {
            editItem = null;
            reload();
        }

        @Override
        public void onLongPress(MotionEvent e, BookmarkEditItem item) {
        }

        @Override
        public boolean onSingleTabUp(MotionEvent e, BookmarkEditItem item) {
            return false;
        }

        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent e, BookmarkEditItem item) {
            return false;
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent e, BookmarkEditItem item) {
            return false;
        }

        @Override
        public boolean onMouseLeftDoubleTap(MotionEvent e, final BookmarkEditItem item) {
            return false;
        }
    };

    /**
     * Rebuilds the rows: folders go above URLs, each group keeps the model's order, and a
     * non-empty external root folder goes first. Folder rows are pushed to the front of tmpList
     * and then each is inserted at index 0, so the two reversals cancel out. For children [F1, U1,
     * F2]: U1 is appended, tmpList becomes [F2, F1], inserting F2 and then F1 at 0 gives [F1, F2,
     * U1]. An external root folder with no children gets no row at all.
     */
    private void reload() {
        selectedItems.clear();
        boolean editMode = this.editMode;
        container.removeAllViews();
        currentFolder = bookmarkModel.getBookmarkById(currentFolderId);
        List<BookmarkId> nodes = bookmarkModel.getChildIDs(currentFolderId, true, true);
        List<ContentTreeFolderItem> tmpList = new ArrayList<>();
        ContentTreeFolderItem externalItem = null;
        for (final BookmarkId node : nodes) {
            if (bookmarkModel.getBookmarkById(node).isFolder()) {
                ContentTreeFolderItem item = (ContentTreeFolderItem) LayoutInflater.from(context).inflate(
                                R.layout.content_tree_folder_item, container, false);
                item.initialize(node, 4, editMode, this);
                if (bookmarkModel.isExternalRootFolder(node, true)) {
                    List<BookmarkId> childrenTemp = bookmarkModel.getChildIDs(node, true, true);
                    if (childrenTemp != null && childrenTemp.size() > 0) {
                        // If several external root folders have children, only the last one in the
                        // loop is kept.
                        externalItem = item;
                    }
                } else {
                    tmpList.add(0, item);
                }
            } else {
                ContentTreeUrlItem urlItem = (ContentTreeUrlItem) LayoutInflater.from(
                                context).inflate(R.layout.content_tree_url_item, container, false);
                urlItem.initialize(node, editMode ? -10 : 4, editMode, this);
                container.addView(urlItem);
            }
        }

        for (final ContentTreeFolderItem item : tmpList) {
            container.addView(item, 0);
        }

        if (externalItem != null) {
            container.addView(externalItem, 0);
        }

        // The count is taken after every row is added, so the empty view shows only when the
        // folder has no visible rows.
        emptyView.setVisibility(container.getChildCount() == 0 ? View.VISIBLE : View.GONE);

        // The selection was cleared above, so this disables delete, move and modify; the
        // select-all box is unchecked to match.
        updateButtons();
        selectAllCheckbox.setChecked(false);
    }

    @Override
    public void onSelectItem(BookmarkId id, boolean isChecked) {
        if (isChecked) {
            selectedItems.add(id);
        } else {
            selectedItems.remove(id);
        }
        updateButtons();
    }

    @Override
    public void intoFolder(ContentTreeFolderItem folderItem) {
        // reload() runs before the title is pushed, and updateFolderTitle() then shows the path,
        // which happens only in edit mode.
        currentFolderId = folderItem.getBookmarkId();
        reload();
        folderTitles.push(folderItem.getTitle());
        updateButtons();
        updateFolderTitle();
    }

    @Override
    public void onItemClicked(ContentTreeUrlItem item) {
    }

    @Override
    public void onClick(View v) {
        // An open new-folder editor swallows the first click anywhere, whichever view was tapped,
        // and that click's own action does not run.
        if (editItem != null) {
            editItem.setEditFocus(false);
            editItem = null;
            return;
        }
        if (v.getId() == R.id.bookmarks_manager) {
            // Entering manage mode always starts from the mobile folder with an empty path.
            folderTitles.clear();
            currentFolderId = bookmarkModel.getMobileFolderId(); // 默认先显示移动书签
            setEditMode(true);
            reload();
            EventLogger.onEvent(context, "bookmark_manager_bookmarks");
        } else if (v.getId() == R.id.bookmarks_add) {
            // Adding needs a current tab that is not a native page; otherwise the tap does nothing
            // and the panel stays open.
            if (mTabManager.getCurrentTab() != null && !mTabManager.getCurrentTab().isNativePage()) {
                mainController.getToolBar().showBookmarkPopup();
                RightPanelManager.getInstance(context).hideContent();
            }
        } else if (v.getId() == R.id.bookmark_select_all_layout
                        || v.getId() == R.id.bookmark_checkbox) {
            // A tap on the surrounding layout toggles the checkbox by hand, while a tap on the
            // checkbox has already toggled it; both then apply the box's state to every row.
            if (v.getId() == R.id.bookmark_select_all_layout) {
                selectAllCheckbox.setChecked(!selectAllCheckbox.isChecked());
            }
            updateCheckState(selectAllCheckbox.isChecked());
        } else if (v.getId() == R.id.bookmark_delete) {
            confirmDelete(selectedItems);
        } else if (v.getId() == R.id.bookmark_modify) {
            // Renaming acts on exactly one selected item, the same rule that enables modifyText.
            if (selectedItems.size() != 1) {
                return;
            }
            final BookmarkId selectedId = selectedItems.get(0);
            final BookmarkNode selectedBookmark = bookmarkModel.getBookmarkById(selectedId);
            if (selectedBookmark == null) {
                return; // the bookmark do not exist now.
            }
            if (selectedBookmark.isFolder()) {
                boolean root = bookmarkModel.isImportedRootFolder(selectedId);
                String title;
                // Imported root folders are offered for renaming as the localized "my import"
                // prefix followed by the text from getImportedRootFolderAfter, and whatever title
                // the dialog returns is saved.
                if (root) {
                    String import_title = context.getResources().getString(R.string.my_import);
                    title = bookmarkModel.getImportedRootFolderAfter(selectedId);
                    title = import_title + title;
                } else {
                    title = selectedBookmark.getTitle();
                }
                BookmarkDialog.show(context, BookmarkDialog.TypeRenameFolder, title,
                                selectedBookmark.getUrl(), new BookmarkDialog.OkListener() {

                                    @Override
                                    public boolean onOkClicked(int mode, String title, String url,
                                                    boolean hasBar) {
                                        // An empty folder title shows a notice and returns false,
                                        // and nothing is saved.
                                        if (TextUtils.isEmpty(title)) {
                                            Toast.makeText(
                                                            context,
                                                            context.getResources().getString(
                                                                            R.string.title_folder_empty_notice),
                                                            Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        bookmarkModel.setBookmarkTitle(selectedId, title);
                                        reload();
                                        return true;
                                    }
                                });
            } else {
                BookmarkDialog.show(context, BookmarkDialog.TypeRenameUrl,
                                selectedBookmark.getTitle(), selectedBookmark.getUrl(),
                                new BookmarkDialog.OkListener() {

                                    @Override
                                    public boolean onOkClicked(int mode, String title, String url,
                                                    boolean hasBar) {
                                        // URL bookmarks need both a title and a URL; if either is
                                        // empty, neither is saved.
                                        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
                                            Toast.makeText(
                                                            context,
                                                            context.getResources().getString(
                                                                            R.string.title_url_empty_notice),
                                                            Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        bookmarkModel.setBookmarkTitle(selectedId, title);
                                        // The entered URL is normalized by smartUrlFilter before
                                        // it is stored; the title is stored as typed.
                                        String smartUrl = AutocompleteMatcher.smartUrlFilter(url);
                                        bookmarkModel.setBookmarkUrl(selectedId, smartUrl);
                                        reload();
                                        return true;
                                    }
                                });
            }
        } else if (v.getId() == R.id.bookmark_done) {
            // Leaving edit mode goes back to the mobile folder and empties the path, like
            // getView().
            folderTitles.clear();
            currentFolderId = bookmarkModel.getMobileFolderId(); // 默认先显示移动书签
            setEditMode(false);
            reload();
        } else if (v.getId() == R.id.back_folder_layout) {
            // Moves to the parent of the folder shown. If that parent is the mobile folder,
            // compared by numeric id, the back bar is hidden and the path is emptied. Otherwise
            // the path shrinks by one title, e.g. "Work/Docs" becomes "Work".
            folderTitles.pop();
            currentFolderId = currentFolder.getParentId();
            if (currentFolderId.getId() == bookmarkModel.getMobileFolderId().getId()) {
                setBackFolderVisible(false);
                currentFolderId = bookmarkModel.getMobileFolderId(); // back to default
                // mobile folder
                folderTitles.clear();
            } else {
                updateFolderTitle();
            }
            reload();
            updateButtons();
        } else if (v.getId() == R.id.btn_import) {
            showImportDialog();
        } else if (v.getId() == R.id.btn_newfolder) {
            // The folder is created in the model at once, at index equal to the current child
            // count so it lands last, and uses the default title. The edit row is appended without
            // a reload; editListener.clearFocus() rebuilds the list later.
            editItem = (BookmarkEditItem) LayoutInflater.from(context).inflate(
                            R.layout.bookmark_edit_item, container, false);
            String title = context.getString(R.string.string_newfolder);
            BookmarkId id = bookmarkModel.addFolder(currentFolderId, bookmarkModel
                            .getChildIDs(currentFolderId, true, true).size(), title);
            editItem.initialize(id, editListener);
            container.addView(editItem);
            editItem.renameFolder();
        } else if (v.getId() == R.id.btn_moveto) {
            // 打开移动到文件夹页面
            mainController.getToolBar().showBookmarkSelectPopup(selectedItems,
                            new BookmarkPopup.OnConfirmListener() {

                                @Override
                                public void onComfirm() {
                                    reload();
                                }
                            });
        }
    }

    /**
     * Shows or hides the edit-only views. The back line made visible here is hidden again by
     * updateFolderTitle() when the path is empty, so it appears only together with the back bar.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            backFolderLine.setVisibility(View.VISIBLE);
            topEditLayout.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            backFolderLine.setVisibility(View.GONE);
            topEditLayout.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        }
        updateFolderTitle();
    }

    private void updateFolderTitle() {
        // Outside edit mode, or at the mobile folder with an empty path, no back bar is shown.
        if (!editMode || folderTitles.size() == 0) {
            setBackFolderVisible(false);
            return;
        }
        setBackFolderVisible(true);
        StringBuilder sb = new StringBuilder();
        int size = folderTitles.size();
        // Stack.get(0) is the oldest push, so titles ["Work", "Docs"] produce "Work/Docs".
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                sb.append(folderTitles.get(i));
            } else {
                sb.append("/" + folderTitles.get(i));
            }
        }
        backFolderTitle.setText(sb.toString());
    }

    private void updateButtons() {
        // Delete and move need at least one selected item, modify needs exactly one, and
        // select-all needs at least one row in the container.
        if (selectedItems.size() > 0) {
            deleteText.setEnabled(true);
            moveToText.setEnabled(true);
        } else {
            deleteText.setEnabled(false);
            moveToText.setEnabled(false);
        }
        modifyText.setEnabled(selectedItems.size() == 1);
        selectAllText.setEnabled(container.getChildCount() > 0 ? true : false);
    }

    private void updateCheckState(boolean checked) {
        // Pushes one checked state to every folder and URL row; other child views, such as an
        // inline edit row, are skipped.
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = container.getChildAt(i);
            if (view instanceof ContentTreeFolderItem) {
                ((ContentTreeFolderItem) view).updateCheck(checked);
            } else if (view instanceof ContentTreeUrlItem) {
                ((ContentTreeUrlItem) view).updateCheck(checked);
            }
        }
    }

    private void setBackFolderVisible(boolean visible) {
        backFolderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        backFolderLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any earlier import dialog is dismissed and replaced, so at most one exists. Failures of
     * dismiss or show are passed to handleCaughtException instead of propagating; a confirmed
     * import rebuilds the list.
     */
    private void showImportDialog() {
        if (importDialog != null) {
            try {
                importDialog.dismiss();
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
            importDialog = null;
        }
        importDialog = new ImportDialog(context, new BookmarkImporter.ImportConfirmListener() {

            @Override
            public void onConfirm() {
                reload();
            }
        });
        try {
            importDialog.show();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Does nothing for a null or empty list. It scans for any folder and, only when an account is
     * logged in, for any external bookmark, stopping once every flag it can set is set. Logged out
     * with [url, folder, url], it stops at the folder and someExternals stays false.
     */
    private void confirmDelete(final List<BookmarkId> ids) {
        boolean someFolders = false;
        boolean someExternals = false;
        if (ids == null || ids.size() <= 0) {
            return;
        }
        boolean isLogged = isAccountLoggedIn();
        for (BookmarkId id : ids) {
            if (!someFolders) {
                if (bookmarkModel.getBookmarkById(id).isFolder()) {
                    someFolders = true;
                }
            }
            if (isLogged) {
                if (!someExternals && bookmarkModel.isExternalBookmark(id)) {
                    someExternals = true;
                }
                if (someFolders && someExternals) {
                    break;
                }
            } else if (someFolders) {
                break;
            }
        }
        // ids is the live selectedItems list, so the dialog deletes the current selection.
        showDeleteDialog(someFolders, someExternals, ids);
    }

    private void showDeleteDialog(final boolean someFolders, final boolean someExternals,
                    final List<BookmarkId> ids) {
        // One dialog is created lazily and reused, and its text and listeners are set again on
        // each call.
        if (deleteDialog == null) {
            deleteDialog = new ContentDialog(context);
        }
        deleteDialog.setTitle(R.string.delete_bookmark_confirm_title);
        // Not cancelable, so the dialog closes only through its two buttons.
        deleteDialog.setCancelable(false);
        // The message is chosen in priority order: external bookmarks first, then folders, then a
        // plain confirmation that hides the title and reuses the title string as its content.
        if (someExternals) {
            deleteDialog.setContent(R.string.delete_external_bookmark_confirm_content);
        } else {
            if (someFolders) {
                deleteDialog.setContent(R.string.delete_bookmark_confirm_content);
            } else {
                deleteDialog.hideTitle();
                deleteDialog.setContent(R.string.delete_bookmark_confirm_title);
            }
        }
        deleteDialog.hideDriver();
        deleteDialog.setLeftButton(context.getResources().getString(R.string.string_cancel));
        deleteDialog.setRightButton(context.getResources()
                        .getString(R.string.account_logout_dlg_ok));
        deleteDialog.hideImge();
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                switch (viewId) {
                    case R.id.btn_left:
                        deleteDialog.dismiss();
                        break;
                    case R.id.btn_right:
                        // Deletion must come before reload(), because reload() clears
                        // selectedItems, which is the same list as ids.
                        bookmarkModel.deleteBookmarks(ids);
                        reload();
                        deleteDialog.dismiss();
                        break;
                }
            }
        };
        deleteDialog.setLeftBtnClickListener(clickListener);
        deleteDialog.setRightBtnClickListener(clickListener);
        deleteDialog.setRightSelect();
        deleteDialog.show();
    }

    private boolean isAccountLoggedIn() {
        // A non-null current user info counts as logged in.
        return LoginManager.getInstance().getCurrentUserInfo(context) != null;
    }

    public boolean isEditMode() {
        return editMode;
    }
}
