/*
 * A tree row for a bookmark folder that can expand in place to show its children as nested folder
 * and URL rows, each level indented 8dp more than its parent. onFinishInflate looks up the
 * sub-views and sets the click handlers, and initialize must run afterwards to bind the row to an
 * id, indent, mode and listener. In normal mode, tapping the header toggles expansion, and each
 * time the folder opens its child rows are rebuilt from the model. In selection mode the row shows
 * a checkbox and an into-folder button, and it reports choices to the listener instead of
 * expanding.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形结构文件夹项
 */
public class ContentTreeFolderItem extends LinearLayout implements View.OnClickListener {

    private View folderInfo;

    private BookmarkManager bookmarkModel;
    private BookmarkId bookmarkId;
    private BookmarkNode bookmark;

    private ImageView arrowView;
    private ImageView folderIcon;
    private TextView titleView;
    private LinearLayout childContainer;

    /**
     * Reset to false by initialize; child rows are built only when the folder opens.
     */
    private boolean expanded;//是否展开子项

    /**
     * Each nesting level adds this many dp. Example: a popup row at indent 4 has children at 12
     * and grandchildren at 20.
     */
    public static final int kPaddingOffsetInDp = 8;//增加的缩进
    private int indentDp;

    private CheckBox checkBox;
    private ImageView intoFolderButton;
    private BookmarkItemListener listener;
    private boolean externalRoot = false;
    private boolean selectionMode = false;
    private boolean mobileRoot = false;

    public ContentTreeFolderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs onFinishInflate to have run first because arrowView and titleView are used here. The
     * indent is added to the arrow's current start margin, so each call adds it again.
     */
    public void initialize(BookmarkId id, int indent, boolean selectionMode, BookmarkItemListener listener) {
        indentDp = indent;
        bookmarkId = id;
        this.listener = listener;
        this.selectionMode = selectionMode;

        expanded = false;
        bookmarkModel = BookmarkManager.getInstance(getContext());

        // Adjust offset to make it look like a tree.
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) arrowView.getLayoutParams();
        org.chromium.base.ApiCompatibilityUtils.setMarginStart(layoutParams,
                +org.chromium.base.ApiCompatibilityUtils.getMarginStart(layoutParams)
                        + AppUtils.dp2px(getContext(), indentDp));

        bookmark = bookmarkModel.getBookmarkById(bookmarkId);
        externalRoot = bookmarkModel.isExternalRootFolder(bookmarkId, true);
        boolean importedRoot = bookmarkModel.isImportedRootFolder(bookmarkId);
        // The mobile root gets a fixed title and sets mobileRoot, which makes addChildren move its
        // external root child to the top.
        if (bookmarkModel.getMobileFolderId().equals(bookmarkId)) {
            this.titleView.setText(R.string.string_bookmark_root_name);
            mobileRoot = true;
        } else {
            String title = bookmark.getTitle();
            if (externalRoot) {
                title = getContext().getResources().getString(R.string.my_phone);
            } else if (importedRoot) {
                title = getContext().getResources().getString(R.string.my_import)
                        + bookmarkModel.getImportedRootFolderAfter(bookmarkId);

            }
            this.titleView.setText(title);
        }

        // expanded is false at this point, so this applies the collapsed arrow and icon and hides
        // the child container.
        updateExpanded();

        // Selection mode replaces the expand arrow with a checkbox and an into-folder button.
        if (this.selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.GONE);
            intoFolderButton.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            intoFolderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Produces folders first, in model order, then URLs in model order, with an external root
     * under the mobile root placed at the very top. Example: for children F1, U1, F2, U2, the list
     * becomes F2, F1 and the container holds U1, U2. Inserting F2 and then F1 at index 0 gives F1,
     * F2, U1, U2.
     */
    private void addChildren() {
        // Rows are recreated on every expansion, which avoids duplicates but means nested rows
        // lose their expanded or checked state when the folder is reopened.
        childContainer.removeAllViews();

        List<BookmarkId> children = bookmarkModel.getChildIDs(bookmarkId, true, true);

        List<ContentTreeFolderItem> list = new ArrayList<>();
        ContentTreeFolderItem sdcard = null;
        for (BookmarkId id : children) {
            BookmarkNode node = bookmarkModel.getBookmarkById(id);
            // 添加所有子项
            if (node.isFolder()) {
                ContentTreeFolderItem item = (ContentTreeFolderItem) LayoutInflater.from(getContext())
                        .inflate(R.layout.content_tree_folder_item, childContainer, false);
                item.initialize(id, indentDp + kPaddingOffsetInDp, selectionMode, listener);
                boolean isExternalRoot = false;
                if (mobileRoot) {
                    isExternalRoot = bookmarkModel.isExternalRootFolder(id,true);
                    if (isExternalRoot) {
                        sdcard = item;
                    }
                }
                if (!isExternalRoot) {
                    list.add(0, item);
                }
            } else {
                ContentTreeUrlItem item = (ContentTreeUrlItem) LayoutInflater.from(getContext())
                        .inflate(R.layout.content_tree_url_item, childContainer, false);
                item.initialize(id, indentDp + kPaddingOffsetInDp, selectionMode, listener);
                childContainer.addView(item);
            }
        }
        for (ContentTreeFolderItem item : list) {
            childContainer.addView(item, 0);
        }
        if (sdcard != null) {
            childContainer.addView(sdcard, 0);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The inflated layout must contain each of these ids, because the listeners are attached
        // without null checks.
        folderInfo = findViewById(R.id.folder_info);
        arrowView = (ImageView) findViewById(R.id.folder_arrow);
        folderIcon = (ImageView) findViewById(R.id.folder_folder);
        titleView = (TextView) findViewById(R.id.folder_title);
        childContainer = (LinearLayout) findViewById(R.id.folder_container);
        checkBox = (CheckBox) findViewById(R.id.folder_checkbox);
        intoFolderButton = (ImageView) findViewById(R.id.into_folder);
        intoFolderButton.setOnClickListener(this);
        folderInfo.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In selection mode a header tap flips the checkbox itself, while a checkbox tap has
        // already flipped it; either way the listener gets the resulting state.
        if (v.getId() == R.id.folder_info || v.getId() == R.id.folder_checkbox) {
            if (selectionMode) {
                if (v.getId() == R.id.folder_info) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
                if (listener != null) {
                    listener.onSelectItem(bookmarkId, checkBox.isChecked());
                }
            } else {
                expanded = !expanded;
                updateExpanded();
            }
        } else if (v.getId() == R.id.into_folder) {
            if (listener != null) {
                listener.intoFolder(ContentTreeFolderItem.this);
            }
        }
    }

    /**
     * External root folders always keep the phone icon; other folders switch between the open and
     * closed folder icons.
     */
    private void updateExpanded() {
        if (expanded) {
            arrowView.setImageResource(R.drawable.arrow_down_normal);
            folderIcon.setImageResource(!externalRoot ? R.drawable.listfolder_open : R.drawable.listfolder_phone);
            childContainer.setVisibility(View.VISIBLE);
            addChildren();
        } else {
            arrowView.setImageResource(R.drawable.arrow_right_normal);
            folderIcon.setImageResource(!externalRoot ? R.drawable.listfolder_normal : R.drawable.listfolder_phone);
            childContainer.setVisibility(View.GONE);
        }
    }

    public BookmarkId getBookmarkId() {
        return bookmarkId;
    }

    /**
     * Returns the displayed text, so it reflects the root and import title substitutions, not the
     * raw node title.
     */
    public String getTitle() {
        return titleView.getText().toString().trim();
    }

    /**
     * Sets the state from code and notifies the listener just as a tap does.
     */
    public void updateCheck(boolean checked) {
        checkBox.setChecked(checked);
        if (listener != null) {
            listener.onSelectItem(bookmarkId, checkBox.isChecked());
        }
    }
}
