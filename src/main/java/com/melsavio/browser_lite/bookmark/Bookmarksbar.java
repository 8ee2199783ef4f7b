/*
 * Shows the children of the mobile bookmark folder as a row of tappable items. It fits as many
 * items as the available width allows and shows an overflow button when the rest would be cut off.
 * initialize must run after inflation: it wires the overflow button, the separator and the popup,
 * and it starts a polling task that waits for the content container to get a width before the
 * first build. While the bar is attached to a window, a bookmark observer posts rebuilds on model
 * changes. Horizontal layout changes of the separator rebuild the bar using its right edge as the
 * width budget. Tapping a folder item or the overflow button opens a drop-down popup of that
 * folder's rows, and those rows report clicks back through BookmarkItemListener so the popup can
 * close.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.FaviconImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签栏控件
 */
public class Bookmarksbar extends LinearLayout implements BookmarkItemListener {
    private BrowserUi contentHost;
    private Context context;
    /**
     * Created with the looper of the constructing thread; rebuildView() posts through it so a
     * rebuild runs after the current message rather than inside it.
     */
    private final Handler h = new Handler();
    /**
     * Item wrappers currently added to the bar, kept in the same order as the child views; cleared
     * at the start of every rebuild and walked by clearActivatedItems.
     */
    private List<BookmarkItemView> itemViews = new ArrayList<BookmarkItemView>();
    private TextView moreButton;
    private View separator;
    private BookmarkManager bookmarkModel;
    private BookmarkModelObserver bookmarkObserver;
    /**
     * Pixel width of the folder popup, derived from 300dp in initialize; also used to centre the
     * popup under its anchor.
     */
    private int popupWidth;

    public Bookmarksbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Requires the context to be an Activity because of the cast. It must run before any rebuild,
     * since rebuildView uses contentHost, separator and moreButton without null checks.
     */
    public void initialize(TextView moreButton, View separator) {
        contentHost = BrowserUi.getInstance((Activity) context);
        this.moreButton = moreButton;
        this.separator = separator;

        bookmarkModel = BookmarkManager.getInstance(context);
        bookmarkObserver = new BookmarkModelObserver();

        this.popupWidth = AppUtils.dp2px(context, 300);
        // The first build waits one second, then waitForContainerTask keeps polling until the
        // content container reports a positive width.
        this.postDelayed(waitForContainerTask, 1000);
        popup.createPopup(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Clears the activated highlight that showFolderPopup put on the anchor, whether the
        // anchor was a bar item or the overflow button.
        popup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                clearActivatedItems();
                Bookmarksbar.this.moreButton.setActivated(false);
            }
        });

        this.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count of 1 makes showFolderPopup take its non-empty branch, so the popup
                // lists whatever children the mobile folder has.
                showFolderPopup(v, bookmarkModel.getMobileFolderId(), 1);
            }
        });

        separator.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hidden bar: nothing to lay out. Same left and right edges: only a vertical move,
                // so the width budget is unchanged. No items yet: the initial build still belongs
                // to waitForContainerTask.
                if (!isShown())
                    return;

                if (left == oldLeft && oldRight == right)
                    return;

                if (itemViews == null || itemViews.size() <= 0)
                    return;

                // The separator's right edge becomes the width budget; a non-positive edge falls
                // back to -1, which means the content container's width.
                if (right > 0)
                    rebuildView(right);
                else
                    rebuildView(-1);
            }
        });
    }

    @Override
    protected void onFinishInflate() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attachment can happen before initialize, so the observer and model are created here if
        // missing, which lets registration succeed.
        if (bookmarkObserver == null) {
            bookmarkObserver = new BookmarkModelObserver();
        }
        try {
            if (bookmarkModel == null) {
                bookmarkModel = BookmarkManager.getInstance(context);
            }
            // Paired with removeObserver in destroy on detach; failures are passed to
            // AppUtils.handleCaughtException instead of being thrown.
            bookmarkModel.addObserver(bookmarkObserver);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }

    /**
     * Also callable directly; any exception from removing the observer, including a null model
     * before initialize, is caught and passed to AppUtils.handleCaughtException.
     */
    public void destroy() {
        try {
            bookmarkModel.removeObserver(bookmarkObserver);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * When the bar is enabled and the mobile folder has no children, shows a short empty notice;
     * in every case it then posts a full-width rebuild.
     */
    public void updateBookmarksbar() {
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_bookmark_bar_key", true)) {
            if (bookmarkModel != null) {
                List<BookmarkId> ids = bookmarkModel.getChildIDs(bookmarkModel.getMobileFolderId(), true, true);
                if (ids == null || ids.size() <= 0) {
                    Toast.makeText(context, R.string.bookmark_empty, Toast.LENGTH_SHORT).show();
                }
            }
        }
        rebuildView();
    }

    /**
     * leftToRight is the width budget in pixels, and -1 means the content container's width. With
     * no container the bar is left untouched. The bar and separator are hidden when the preference
     * is off, when the folder is empty, or when no item ends up added.
     */
    public void rebuildView(int leftToRight) {
        if (contentHost.getContentContainer() == null) {
            return;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_bookmark_bar_key", true)) {
            separator.setVisibility(View.GONE);
            setVisibility(View.GONE);
            return;
        }

        // Old items are dropped before the model check, so a null model leaves the bar empty
        // rather than stale.
        removeAllViews();
        itemViews.clear();

        if (bookmarkModel == null)
            return;

        List<BookmarkId> ids = bookmarkModel.getChildIDs(bookmarkModel.getMobileFolderId(), true, true);
        if (ids == null || ids.size() <= 0) {
            separator.setVisibility(View.GONE);
            setVisibility(View.GONE);
            return;
        }
        separator.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);

        // The overflow button stays hidden unless the loop below finds an item that does not fit.
        moreButton.setVisibility(View.GONE);
        int leftSpace = leftToRight;
        if (leftSpace == -1)
            leftSpace = contentHost.getContentContainer().getWidth();

        for (BookmarkId id : ids) {
            if (bookmarkModel == null)
                return;

            boolean externalRootFolder = bookmarkModel.isExternalRootFolder(id,true);
            BookmarkNode node = bookmarkModel.getBookmarkById(id);
            BookmarkItemView itemView = new BookmarkItemView(node);
            View view = itemView.getView();
            // measure(0, 0) is UNSPECIFIED in both dimensions, which yields the item's natural
            // width.
            view.measure(0, 0);
            int itemWidth = view.getMeasuredWidth();
            // The width is subtracted before the external-root check, so an external root folder
            // that is skipped for being empty still uses up budget.
            leftSpace -= itemWidth;
            // An item is dropped only when at least a quarter of it would overflow, using integer
            // division. Example with a 500px budget and items 200, 200, 200: after the third item
            // leftSpace is -100, and 100 >= 50, so the overflow button appears and the loop stops.
            // If the third item were 120 wide, leftSpace would be -20, and 20 < 30, so it is still
            // added.
            if (leftSpace < 0 && Math.abs(leftSpace) >= itemWidth / 4) {//剩余四分之一不能显示的就显示更多按钮。
                moreButton.setVisibility(View.VISIBLE);
                break;
            } else {
                //外部根文件夹只在有子项时显示，并放在最前面
                if (externalRootFolder) {
                    List<BookmarkId> ids_child = bookmarkModel.getChildIDs(id,true,true);
                    if (ids_child != null && ids_child.size() > 0) {
                        // Inserting at index 0 in both the list and the view keeps itemViews
                        // aligned with the child order.
                        itemViews.add(0, itemView);
                        addView(itemView.getView(), 0);
                    }
                    continue;
                }
                itemViews.add(itemView);
                addView(itemView.getView());
            }
        }

        // Reached when every candidate was skipped or the first item already overflowed.
        if (itemViews.size() <= 0) {
            separator.setVisibility(View.GONE);
            setVisibility(View.GONE);
        }
    }

    /**
     * Always rebuilds with the container width. Posting lets the model finish the change that
     * triggered the call before the bar reads it.
     */
    public void rebuildView() {
        h.post(new Runnable() {
            @Override
            public void run() {
                rebuildView(-1);
            }
        });
    }

    /**
     * Every structural change or load posts its own full rebuild, so a burst of events causes
     * several rebuilds. extensiveChangesBegin and bookmarkModelChanged do nothing.
     */
    private class BookmarkModelObserver extends BookmarkManager.BookmarkObserver {
        @Override
        public void extensiveChangesBegin() {
        }

        @Override
        public void extensiveChangesEnd() {
            rebuildView();
        }

        @Override
        public void bookmarkNodeMoved(BookmarkNode oldParent, int oldIndex, BookmarkNode newParent, int newIndex) {
            rebuildView();
        }

        @Override
        public void bookmarkNodeAdded(BookmarkNode parent, int index) {
            rebuildView();
        }

        @Override
        public void bookmarkNodeRemoved(BookmarkNode parent, int oldIndex, BookmarkNode node) {
            rebuildView();
        }

        @Override
        public void bookmarkModelLoaded() {
            rebuildView();
        }

        @Override
        public void bookmarkNodeChanged(BookmarkNode node) {
            rebuildView();
        }

        @Override
        public void bookmarkModelChanged() {
        }
    }

    /**
     * Wraps one inflated bar item for a node. External root folders are titled with the phone
     * string, and imported roots with the import string plus getImportedRootFolderAfter.
     */
    public class BookmarkItemView {
        private BookmarkNode bookmark;
        public View mMainView;

        public BookmarkItemView(BookmarkNode bookmark) {
            this.bookmark = bookmark;
            String title;
            String url;
            boolean isFolder;
            BookmarkId id = bookmark.getId();            
            boolean externalRoot = bookmarkModel.isExternalRootFolder(id, true);
            boolean importedRoot = bookmarkModel.isImportedRootFolder(id);
            
            mMainView = LayoutInflater.from(context).inflate(R.layout.bookmarkbar_item, null, false);            
            title = bookmark.getTitle();
            if (externalRoot) {
                title = context.getResources().getString(R.string.my_phone);
            } else if (importedRoot) {
            	title = getContext().getResources().getString(R.string.my_import) + bookmarkModel.getImportedRootFolderAfter(id);
            }
            url = bookmark.getUrl();
            isFolder = bookmark.isFolder();
            
            FaviconImageView icon = (FaviconImageView) mMainView.findViewById(R.id.f_icon);
            TextView tv = (TextView) mMainView.findViewById(R.id.f_title);
            
            if (isFolder) {
                icon.setImageResource(R.drawable.listfolder_normal);
            } else {
                icon.loadFavicon(url, R.drawable.default_favicon_16);            
            }
            tv.setText(title);
            mMainView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBookmark();
                }
            });
        }

        /**
         * Tags the view with its node on every call and always returns the same view instance.
         */
        public View getView() {
            mMainView.setTag(bookmark);
            return mMainView;
        }

        /**
         * For a folder, opens the popup with the child count, where 0 shows the empty view; a null
         * child list opens nothing. For a URL, loads it in the current tab when that tab is
         * about:blank, otherwise in a new tab.
         */
        private void openBookmark() {
            if (bookmark.isFolder()) {
                List<BookmarkId> ids = bookmarkModel.getChildIDs(bookmark.getId(), true, true);
                if (ids != null) {
                    showFolderPopup(mMainView, bookmark.getId(), ids.size());
                }
            } else {
                boolean noneOpened = "about:blank".equals(BrowserConsole.getInstance(context).getUrlInCurrentTab());
                if (noneOpened) {
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab(bookmark.getUrl());
                } else {
                    BrowserConsole.getInstance(context).loadUrlInNewTab(bookmark.getUrl());
                }
            }
        }
    }

    /**
     * Only resets bar items; the overflow button is reset separately in the dismiss listener.
     */
    private void clearActivatedItems(){
        for (BookmarkItemView itemView : itemViews) {
            if (itemView != null && itemView.getView() != null) {
                itemView.getView().setActivated(false);
            }
        }
    }

    final org.chromium.chrome.shell.PopupController popup = new org.chromium.chrome.shell.PopupController();

    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Builds fresh popup content on each call and marks the anchor as activated until the popup is
     * dismissed.
     */
    private void showFolderPopup(View anchorView, BookmarkId folderId, int count) {
        anchorView.setActivated(true);
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.bookmarksbar_popup, null);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                popupWidth,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT);

        root.setLayoutParams(rlp);
        LinearLayout childContainer = (LinearLayout) root.findViewById(R.id.bookmarks_container);
        View emptyView = root.findViewById(R.id.empty_view);

        if (count > 0) {
            emptyView.setVisibility(View.GONE);
            addChildItems(childContainer, folderId);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        int showWidth = anchorView.getMeasuredWidth();
        // Centres the popup under the anchor. Example: with a popup of 900px and an anchor of
        // 300px, the offset is -(600/2) = -300, so the popup starts 300px left of the anchor and
        // both centres line up.
        int xOffset = -((popupWidth - showWidth) / 2);

        popup.showAsDropDown(anchorView, root, xOffset, 0);
    }

    /**
     * Lists the folder's children in model order at a fixed 4dp indent with selection mode off.
     * This bar is the listener, so URL clicks close the popup, and folder rows expand inline
     * inside it.
     */
    private void addChildItems(LinearLayout container, BookmarkId folder) {
        List<BookmarkId> children = bookmarkModel.getChildIDs(folder, true, true);
        for (BookmarkId id : children) {
            BookmarkNode node = bookmarkModel.getBookmarkById(id);
            if (node.isFolder()) {
                ContentTreeFolderItem item = (ContentTreeFolderItem) LayoutInflater.from(context)
                        .inflate(R.layout.content_tree_folder_item, container, false);
                item.initialize(id, 4, false, this);
                container.addView(item);
            } else {
                ContentTreeUrlItem item = (ContentTreeUrlItem) LayoutInflater.from(context)
                        .inflate(R.layout.content_tree_url_item, container, false);
                item.initialize(id, 4, false, this);
                container.addView(item);
            }
        }
    }

    @Override
    public void onItemClicked(ContentTreeUrlItem item) {
        if (popup != null) {
            popup.hidePopup();
        }
    }

    @Override
    public void intoFolder(ContentTreeFolderItem item) {

    }

    @Override
    public void onSelectItem(BookmarkId id, boolean checked) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the right panel is open, a touch-down on the bar only closes the panel and
        // consumes the event, so the bar's items do not react to that tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && org.chromium.chrome.shell.menu.RightPanelManager.getInstance(context).isShownContent()) {
            org.chromium.chrome.shell.menu.RightPanelManager.getInstance(context).hideContent();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Gives up silently if there is no content container, and retries every 100 ms while its width
     * is still zero or less.
     */
    private Runnable waitForContainerTask = new Runnable() {
        @Override
        public void run() {
            if (contentHost.getContentContainer() == null)
                return;

            if (contentHost.getContentContainer().getWidth() <= 0) {
                postDelayed(waitForContainerTask, 100);
            } else {
                rebuildView();
            }
        }
    };

}
