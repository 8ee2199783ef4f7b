/*
 * Shows a bookmark popup anchored to a view in one of three modes: deleting the bookmarks that
 * match the current tab's URL, saving the current tab as a bookmark in a chosen folder, or moving
 * a given list of bookmarks into a chosen folder. initialize must run first, because it caches the
 * tab manager, bookmark manager and content container that show and the view builders use. show
 * builds the view for the mode, creates a PopupController sized for that mode and registers an
 * observer with the bookmark manager. The dismiss listener unregisters the observer and clears
 * popupController, and isShowing checks popupController, so the layout listener and the observer
 * stop acting once the popup closes. The add and select views share one folder-tree listener that
 * tracks selectedFolder, and the observer inserts newly created folders into that tree.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.webview.BrowserTab;

import java.util.List;

public class BookmarkPopup {

    /**
     * Popup modes passed as the type argument of show; they pick the view builder, the popup
     * height and the x offset, both in show and in the layout listener.
     */
    public final static int kPopupDel = 1;
    public final static int kPopupAdd = 2;
    public final static int kPopupSel = 3;

    /**
     * Called only by the select mode, after its bookmarks have been moved.
     */
    public interface OnConfirmListener {
        void onComfirm();
    }

    private Context context;

    private View anchorView;

    private View rootView;

    /**
     * Tree item currently highlighted. It changes only through folderTreeListener.onSelected and
     * is the target folder for saving, for new folders and for moves.
     */
    private FolderTreeItem selectedFolder;

    /**
     * Ids passed to show. Select mode moves them, and folderTreeListener.enabled returns false for
     * any tree item whose id is in this list.
     */
    private List<BookmarkId> selectedBookmarks;

    private TabManager tabManager;

    private BookmarkManager bookmarkManager;

    private BookmarkObserver bookmarkObserver;

    private View contentContainer;

    /**
     * Focus sink inside each inflated layout. Requesting focus on it takes focus from the edit
     * fields, and their focus listeners then pass false to AppUtils.setKeyboardVisibility.
     */
    private View dummyView;

    private org.chromium.chrome.shell.PopupController popupController;

    private View popupView;

    /**
     * One of kPopupDel, kPopupAdd or kPopupSel, stored by show and read again by the layout
     * listener.
     */
    private int popupType;

    private OnConfirmListener confirmListener;


    /**
     * The context is cast to Activity below, so passing any other Context fails here.
     */
    public void initialize(Context mContext) {
        this.context = mContext;
        tabManager = TabManager.getInstance(mContext);
        bookmarkManager = BookmarkManager.getInstance(mContext);
        bookmarkObserver = new BookmarkObserver();
        Activity activity = (Activity) mContext;
        BrowserUi ui = BrowserUi.getInstance(activity);
        contentContainer = ui.getContentContainer();
        contentContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Re-position the popup once the new layout has settled
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowing()) {
                            return;
                        }
                        // These sizes repeat the ones used in show. The height is capped at the
                        // container height: with a 368dp cap of 736 px and a 600 px container, the
                        // popup gets 600 px.
                        if (popupType == kPopupAdd) {
                            popupController.updatePopup(anchorView, getPopupX(), 0, AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 368), contentContainer.getHeight()));
                        } else if (popupType == kPopupDel) {
                            popupController.updatePopup(anchorView, getPopupX(), 0, AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 240), contentContainer.getHeight()));
                        } else {
                            // Select mode uses half of the anchor's right edge minus the popup
                            // width as its x offset. With right = 1000 and a 660 px width, that
                            // gives (1000 - 660) / 2 = 170.
                            popupController.updatePopup(anchorView, (anchorView.getRight() - AppUtils.dp2px(context, 330)) / 2, 0, AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 368), contentContainer.getHeight()));
                        }
                    }
                }, 100);
            }
        });
    }


    /**
     * Each call replaces the anchor, items and listener and creates a new PopupController, then
     * builds the view that matches type.
     */
    public void show(View mAnchorView, View mRootView, int type, List<BookmarkId> items, OnConfirmListener listener) {
        confirmListener = listener;
        anchorView = mAnchorView;
        rootView = mRootView;
        popupType = type;
        selectedBookmarks = items;
        if (bookmarkObserver == null) {
            bookmarkObserver = new BookmarkObserver();
        }
        // The observer stays registered while the popup is open, so new folders appear in the
        // tree. The dismiss listener and hide both remove it.
        bookmarkManager.addObserver(bookmarkObserver);
        popupController = new org.chromium.chrome.shell.PopupController();
        PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bookmarkManager.removeObserver(bookmarkObserver);
                AppUtils.hideKeyboardForActivity(context);
                // Nulling popupController makes isShowing return false, which turns the delayed
                // layout update and bookmarkNodeAdded into no-ops.
                popupView = null;
                popupController = null;
            }
        };
        if (popupType == kPopupDel) {
            popupView = createDeletePopupView();
            popupController.createPopup(AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 240), contentContainer.getHeight()), true);
            popupController.showAsDropDown(anchorView, popupView, getPopupX(), 0, null, onDismissListener);
        } else if (popupType == kPopupAdd) {
            popupView = createAddPopupView();
            popupController.createPopup(AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 368), contentContainer.getHeight()), true);
            popupController.showAsDropDown(anchorView, popupView, getPopupX(), 0, null, onDismissListener);
        } else if (popupType == kPopupSel) {
            popupView = createSelectPopupView();
            popupController.createPopup(AppUtils.dp2px(context, 330), Math.min(AppUtils.dp2px(context, 368), contentContainer.getHeight()), true);
            popupController.showAsDropDown(anchorView, popupView, (anchorView.getRight() - AppUtils.dp2px(context, 330)) / 2, 0, null, onDismissListener);
        }
    }

    public void show(View mAnchorView, View mRootView, int type, List<BookmarkId> items) {
        show(mAnchorView, mRootView, type, items, null);
    }

    /**
     * Removes the observer here too, so it is detached even when popupController is null. Any
     * exception from the removal is reported and not rethrown.
     */
    public void hide() {
        if (popupController != null) {
            popupController.hidePopup();
        }
        try {
            bookmarkManager.removeObserver(bookmarkObserver);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    public boolean isShowing() {
        return popupController != null && popupController.isShowing();
    }

    /**
     * Fills the read-only fields from the first bookmark whose URL equals the current tab's URL.
     * The folder row is shown only when exactly one bookmark matches.
     */
    private View createDeletePopupView() {
        final View menuView = LayoutInflater.from(context).inflate(R.layout.bookmark_popup_del_layout, null);
        dummyView = menuView.findViewById(R.id.dummy_layout);
        final EditText title_edit = (EditText) menuView.findViewById(R.id.bookmark_popup_title);
        final EditText url_edit = (EditText) menuView.findViewById(R.id.bookmark_popup_url);
        final EditText folder_edit = (EditText) menuView.findViewById(R.id.bookmark_popup_folder);

        menuView.findViewById(R.id.bookmark_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        menuView.findViewById(R.id.bookmark_popup_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read again at click time, and every bookmark with that URL is
                // deleted, not only the one shown.
                String url = tabManager.getCurrentUrl();
                bookmarkManager.deleteBookmarksByURL(url);
                hide();
            }
        });

        String url = tabManager.getCurrentUrl();
        List<BookmarkNode> nodes = bookmarkManager.getBookmarkByURL(url);
        if (nodes != null && nodes.size() > 0) {
            BookmarkNode current = nodes.get(0);
            title_edit.setText(current.getTitle());
            url_edit.setText(current.getUrl());
            if (nodes.size() == 1) {
                // Build the folder path by walking up to the mobile folder or the root
                String folder = new String("");
                BookmarkId id = current.getParentId();
                BookmarkId others = bookmarkManager.getMobileFolderId();
                // The walk stops either at the mobile folder or at an id of -2. Each folder met on
                // the way is prepended, so the path reads from the outermost folder inward.
                while (!id.equals(others) && id.getId() != -2) {
                    BookmarkNode next = bookmarkManager.getBookmarkById(id);
                    // Imported root folders are labelled with the my_import string followed by
                    // getImportedRootFolderAfter(id) instead of their own title.
                    if (next.isFolder() && bookmarkManager.isImportedRootFolder(id)) {
                        next.getTitle();
                        folder = String.format("%1$s/%2$s",
                                context.getResources().getString(R.string.my_import) + bookmarkManager.getImportedRootFolderAfter(id), folder);
                    } else {
                        folder = String.format("%1$s/%2$s", next.getTitle(), folder);
                    }
                    id = next.getParentId();
                }
                // The mobile folder's title is prefixed only when the walk ended there. For a
                // bookmark in Mobile > Work > Projects, the path grows from "Projects/" to
                // "Work/Projects/" and finally to "Mobile/Work/Projects/", with a trailing slash.
                if (id.equals(others)) {
                    folder = String.format("%1$s/%2$s", bookmarkManager.getBookmarkById(id).getTitle(), folder);
                }
                folder_edit.setText(folder);
                menuView.findViewById(R.id.bookmark_popup_folder_layout).setVisibility(View.VISIBLE);
            } else {
                menuView.findViewById(R.id.bookmark_popup_folder_layout).setVisibility(View.GONE);
            }
            return menuView;

        } else {
            // No bookmark matches the current URL, so no view is built.
            return null;
        }
    }


    private View createAddPopupView() {
        final View menuView = LayoutInflater.from(context).inflate(R.layout.bookmark_popup_add_layout, null);
        dummyView = menuView.findViewById(R.id.dummy_layout);
        final EditText title_edit = (EditText) menuView.findViewById(R.id.bookmark_popup_title);
        // Gaining focus passes true to setKeyboardVisibility and losing it passes false, so the
        // keyboard follows this field.
        title_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.setKeyboardVisibility(context, v, hasFocus);
            }
        });

        title_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action, or an Enter or D-pad centre key-down, moves focus to dummyView,
                // which hides the keyboard through the focus listener. Returning true consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))
                        && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    dummyView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        final EditText url_edit = (EditText) menuView.findViewById(R.id.bookmark_popup_url);
        url_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.setKeyboardVisibility(context, v, hasFocus);
            }
        });
        // Same Done/Enter handling as the title field.
        url_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))
                        && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    dummyView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        final LinearLayout containerLayout = (LinearLayout) menuView.findViewById(R.id.bookmark_popup_container);
        menuView.findViewById(R.id.bookmark_popup_newfolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Count nesting depth of the selected folder
                int itemCount = 0;
                try {
                    ViewParent p = selectedFolder.getParent();
                    while (p != null) {
                        if (p instanceof FolderTreeItem) {
                            itemCount++;
                        }
                        p = p.getParent();
                    }
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
                // With more than 12 FolderTreeItem ancestors, no folder is added.
                if (itemCount > 12) {
                    return;
                }
                String newfolder = context.getString(R.string.string_newfolder);
                // Makes the observer start renaming the next node added while the popup shows, so
                // the new folder opens for renaming.
                bookmarkObserver.setRenameAfterAdded(true);
                // The index equals the current child count, so the new folder goes at the end of
                // the selected folder.
                bookmarkManager.addFolder(selectedFolder.getBookmarkId(),
                        bookmarkManager.getChildIDs(selectedFolder.getBookmarkId(), true, true).size(), newfolder);
                EventLogger.onEvent(context, "bookmark_add_folder");
            }
        });

        menuView.findViewById(R.id.bookmark_popup_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = title_edit.getText().toString().trim();
                // The URL is passed through AutocompleteMatcher.smartUrlFilter before both the
                // empty check and the duplicate check.
                String url = AutocompleteMatcher.smartUrlFilter(url_edit.getText().toString().trim());
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    return;
                }
                List<BookmarkNode> nodes = bookmarkManager.getBookmarkByURL(url);
                // If the URL is already bookmarked in any folder, nothing is saved and the popup
                // stays open.
                if (nodes != null && nodes.size() > 0) {
                    return;
                }
                BookmarkId id = selectedFolder.getBookmarkId();
                // Index 0 puts the new bookmark first in the selected folder.
                bookmarkManager.addBookmark(id, 0, title, url);
                EventLogger.onEvent(context, "bookmark_add_bookmark");
                hide();
            }
        });
        menuView.findViewById(R.id.bookmark_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        View scrollView = menuView.findViewById(R.id.bookmark_popup_container_scrollview);
        // Touching the folder area moves focus off the edit fields. Returning false lets the
        // scroll view still handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dummyView.requestFocus();
                return false;
            }
        });

        // Fields start with the current tab's title and URL and can be edited before saving.
        BrowserTab tab = tabManager.getCurrentTab();
        title_edit.setText(tab.getTitle());
        url_edit.setText(tab.getUrl());

        // Inflated with containerLayout as parent for layout parameters but not attached, because
        // addView attaches it below.
        FolderTreeItem layout = (FolderTreeItem) LayoutInflater.from(context).
                inflate(R.layout.folder_tree_item, containerLayout, false);
        // The root of the tree is the mobile bookmarks folder.
        layout.initialize(bookmarkManager.getMobileFolderId(),
                true,
                12,
                folderTreeListener, false);
        containerLayout.addView(layout);
        // Selecting the root right away means selectedFolder refers to this tree before the user
        // taps anything. If it still points at an item from an earlier popup, onSelected deselects
        // that item.
        folderTreeListener.onSelected(layout);
        return menuView;
    }


    private View createSelectPopupView() {
        final View menuView = LayoutInflater.from(context).inflate(R.layout.bookmark_popup_sel_layout, null);
        dummyView = menuView.findViewById(R.id.dummy_layout);
        final LinearLayout containerLayout = (LinearLayout) menuView.findViewById(R.id.bookmark_popup_container);
        menuView.findViewById(R.id.bookmark_popup_newfolder).setOnClickListener(new View.OnClickListener() {
            // Unlike the add view, this button has no depth check before adding the folder.
            @Override
            public void onClick(View v) {
                String newfolder = context.getString(R.string.string_newfolder);
                bookmarkObserver.setRenameAfterAdded(true);
                bookmarkManager.addFolder(selectedFolder.getBookmarkId(),
                        bookmarkManager.getChildIDs(selectedFolder.getBookmarkId(), true, true).size(), newfolder);
            }
        });

        menuView.findViewById(R.id.bookmark_popup_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden before the moves. The loop reads selectedFolder, which
                // hiding does not clear.
                hide();
                if (selectedBookmarks == null) {
                    return;
                }
                // Each bookmark goes to the index given by the folder's child count read at that
                // moment, placing it at the end of the folder at that point.
                for (BookmarkId id : selectedBookmarks) {
                    bookmarkManager.moveBookmark(id, selectedFolder.getBookmarkId(),
                            bookmarkManager.getChildIDs(selectedFolder.getBookmarkId(), true, true).size());
                }
                // The listener runs after all moves have been requested and only when show was
                // given one.
                if (confirmListener != null) {
                    confirmListener.onComfirm();
                }
            }
        });
        menuView.findViewById(R.id.bookmark_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        View scrollView = menuView.findViewById(R.id.bookmark_popup_container_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dummyView.requestFocus();
                return false;
            }
        });

        FolderTreeItem layout = (FolderTreeItem) LayoutInflater.from(context).
                inflate(R.layout.folder_tree_item, containerLayout, false);
        layout.initialize(bookmarkManager.getMobileFolderId(),
                true,
                12,
                folderTreeListener, false);
        containerLayout.addView(layout);
        folderTreeListener.onSelected(layout);
        return menuView;
    }

    /**
     * Both terms use the same 330dp width. At 2 px per dp that is 660 px, so an anchor 1080 px
     * wide gives 1080 - 660 - 366 = 54, where 660 * 5 / 9 rounds down to 366.
     */
    public int getPopupX() {
        int popupWidth = AppUtils.dp2px(context, 330);
        return anchorView.getWidth() - popupWidth - popupWidth * 5 / 9;
    }

    /**
     * Shared by the add and select trees, and its map is what the observer uses to find tree items
     * by bookmark id.
     */
    private final FolderTreeBase folderTreeListener = new FolderTreeBase() {

        @Override
        public void onSelected(FolderTreeItem item) {
            // Reselecting the current item does nothing. Otherwise the old item is unhighlighted
            // before the new one is highlighted.
            if (selectedFolder == item) {
                return;
            }
            if (selectedFolder != null) {
                selectedFolder.setSelected(false);
            }
            selectedFolder = item;
            if (selectedFolder != null) {
                selectedFolder.setSelected(true);
            }
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent ev, FolderTreeItem item) {
            onSelected(item);
            clearFocus();
            return true;
        }

        @Override
        public boolean onSingleTabUp(MotionEvent ev, FolderTreeItem item) {
            // A plain tap both expands or collapses the folder and selects it, while right-click
            // and long press only select.
            item.toggleChildExpanded();
            onSelected(item);
            clearFocus();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev, FolderTreeItem item) {
            onSelected(item);
            clearFocus();
        }

        @Override
        public boolean enabled(FolderTreeItem item) {
            // Returns false for a tree item whose id is among the bookmarks being moved, and true
            // in every other case, including when there is no list.
            return !(selectedBookmarks != null && selectedBookmarks.contains(item.getBookmarkId()));
        }

        @Override
        public void clearFocus() {
            dummyView.requestFocus();
        }
    };

    /**
     * Keeps the open folder tree in step with folders added to the bookmark model. The other
     * callbacks are empty.
     */
    private class BookmarkObserver extends BookmarkManager.BookmarkObserver {

        /**
         * Set by the new-folder buttons and reset by the first bookmarkNodeAdded call that runs
         * while the popup is showing.
         */
        private boolean renameAfterAdded;

        public void setRenameAfterAdded(boolean rename) {
            renameAfterAdded = rename;
        }

        @Override
        public void extensiveChangesBegin() {
        }

        @Override
        public void extensiveChangesEnd() {
        }

        @Override
        public void bookmarkNodeAdded(BookmarkNode parent, int index) {
            try {
                if (!isShowing()) {
                    return;
                }
                // Looks up the id of the new child by its index, finds the parent's tree item in
                // the listener's map and adds the child there. When the rename flag is set, it
                // then finds the new item in the map and starts renaming it.
                BookmarkId id = bookmarkManager.getChildAt(parent.getId(), index);
                FolderTreeItem item = (FolderTreeItem) folderTreeListener.getMap().get(parent.getId());
                item.onFolderAdded(id);
                if (renameAfterAdded) {
                    renameAfterAdded = false;
                    item = (FolderTreeItem) folderTreeListener.getMap().get(id);
                    item.renameFolder();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }

        @Override
        public void bookmarkModelChanged() {
        }
    }

}
