/*
 * Renders one bookmark folder as a row in a collapsible tree and recursively builds rows for its
 * child folders. After onFinishInflate wires the views, initialize must be called to bind a
 * BookmarkId, choose the title and icon from BookmarkManager, indent the row by depth and register
 * it with the shared FolderTreeBase listener. Expanding shows or hides the nested container of
 * child rows. Renaming swaps the label for an edit field whose new title is checked and saved when
 * it loses focus. A GestureHandler turns taps, long presses and mouse clicks into listener
 * callbacks.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

import org.chromium.base.ApiCompatibilityUtils;
import org.chromium.chrome.shell.GestureHandler;

import java.util.List;

public class FolderTreeItem extends LinearLayout {
    private BookmarkId bookmarkId;
    private LinearLayout folderContainer;
    private TextView folderTextView;
    private EditText folderEditText;
    private ImageView folderArrow;
    private LinearLayout folderInfo;
    private ImageView folderIcon;
    private FolderTreeBase listener;
    private int depth;
    private boolean expanded;
    private BookmarkManager bookmarkModel;
    private GestureHandler gestureDetector;

    /**
     * Added to depth at each nested level, and depth is then applied as extra start margin in dp,
     * so a child of a depth-0 root gets 8dp and a grandchild 16dp.
     */
    public static final int kPaddingOffsetInDp = 8;
    /**
     * True when this row is the external root folder; it then shows the phone icon and a fixed
     * title, and cannot be edited.
     */
    private boolean externalRoot = false;

    public FolderTreeItem(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(BookmarkId bookmarkId, boolean expanded, int depth, FolderTreeBase listener) {
        initialize(bookmarkId, expanded, depth, listener, true);
    }

    /**
     * Needs the views found in onFinishInflate, so it only works on an inflated row. Child rows
     * are always built with the four-argument form, so showExternal affects only this row's direct
     * children.
     */
    public void initialize(BookmarkId bookmarkId, boolean expanded, int depth, FolderTreeBase listener, boolean showExternal) {
        this.bookmarkId = bookmarkId;
        this.listener = listener;
        this.depth = depth;
        this.expanded = expanded;
        this.bookmarkModel = BookmarkManager.getInstance(this.getContext());

        // The listener decides, per row, whether the info row is enabled.
        folderInfo.setEnabled(this.listener.enabled(this));
        // The depth is added on top of the layout's own start margin rather than replacing it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) folderArrow.getLayoutParams();
        ApiCompatibilityUtils.setMarginStart(params,
                ApiCompatibilityUtils.getMarginStart(params) + AppUtils.dp2px(this.getContext(), depth));

        String bookmarkTitle = bookmarkModel.getBookmarkById(this.bookmarkId).getTitle();
        boolean root = bookmarkModel.isImportedRootFolder(this.bookmarkId);
        externalRoot = bookmarkModel.isExternalRootFolder(this.bookmarkId, true);

        // Title precedence: the external root gets the phone label, an imported root gets the
        // import label followed by the suffix the model returns, and any other folder keeps its
        // stored title.
        if (externalRoot) {
            bookmarkTitle = getContext().getResources().getString(R.string.my_phone);
        } else if (root) {
            bookmarkTitle = getContext().getResources().getString(R.string.my_import)
                    + bookmarkModel.getImportedRootFolderAfter(this.bookmarkId);
        }
        folderTextView.setText(bookmarkTitle);

        // The mobile folder's fixed name overrides any title chosen above.
        boolean mobileFolder = bookmarkModel.getMobileFolderId().equals(this.bookmarkId);
        if (mobileFolder) {
            folderTextView.setText(R.string.string_bookmark_root_name);
        }

        // Each child row is inflated with folderContainer only for its layout params (attach is
        // false) and is added explicitly below.
        List<BookmarkId> children = bookmarkModel.getChildIDs(this.bookmarkId, true, false);
        FolderTreeItem pc = null;
        for (BookmarkId child : children) {
            FolderTreeItem bt = (FolderTreeItem)
                    LayoutInflater.from(this.getContext()).inflate(R.layout.folder_tree_item, folderContainer, false);
            // An external root child is held back so it can be placed at index 0 after the loop;
            // when it has no children of its own it is initialized but not added to the view.
            boolean isPc = bookmarkModel.isExternalRootFolder(child, true);
            // Under the mobile folder, passing showExternal as false drops the external root child
            // entirely.
            if (mobileFolder && !showExternal && isPc) continue;
            bt.initialize(child, false, depth + kPaddingOffsetInDp, this.listener);
            if (isPc) {
                List<BookmarkId> pcChilds = bookmarkModel.getChildIDs(child, true, true);
                if (pcChilds != null && pcChilds.size() > 0)
                    pc = bt;
            } else {
                folderContainer.addView(bt);
            }
        }
        if (pc != null) {// the external root folder always goes first
            folderContainer.addView(pc, 0);
        }
        // Runs after the children are added so the container's visibility matches the initial
        // expanded flag.
        updateExpandState();
        // Children register inside their own initialize calls, so descendants enter the map before
        // this row.
        this.listener.putToMap(this);
    }

    /**
     * The external root, and any bookmark the model reports as external, are read-only.
     */
    public boolean couldEdit() {
        if (externalRoot)
            return false;
        return !bookmarkModel.isExternalBookmark(this.bookmarkId);
    }

    /**
     * Expands this row and asks the listener to select the direct child with the given id; deeper
     * descendants are not searched, and nothing is selected if no child matches.
     */
    public void selectFolder(BookmarkId folderId) {
        this.expanded = true;
        updateExpandState();
        for (int i = 0; i < folderContainer.getChildCount(); i++) {
            FolderTreeItem child = (FolderTreeItem) folderContainer.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child.getBookmarkId().equals(folderId)) {
                listener.onSelected(child);
                break;
            }
        }
    }

    /**
     * Starts an inline rename prefilled with the current label; the change is saved or reverted in
     * the edit field's focus listener, not here.
     */
    public void renameFolder() {
        folderTextView.setVisibility(View.GONE);
        folderEditText.setVisibility(View.VISIBLE);
        folderEditText.setText(folderTextView.getText());
        folderEditText.requestFocus();
        listener.onSelected(this);
    }

    /**
     * Returns early for an id already among the direct children. The new row is attached before
     * initialize, and this row is expanded so the added folder is visible.
     */
    public void onFolderAdded(BookmarkId folderId) {
        for (int i = 0; i < folderContainer.getChildCount(); i++) {
            if (((FolderTreeItem) folderContainer.getChildAt(i)).getBookmarkId().equals(folderId)) {
                return;
            }
        }
        FolderTreeItem child = (FolderTreeItem)
                LayoutInflater.from(this.getContext()).inflate(R.layout.folder_tree_item, folderContainer, false);
        folderContainer.addView(child);
        this.expanded = true;
        updateExpandState();
        child.initialize(folderId, false, depth + kPaddingOffsetInDp, listener);
    }

    /**
     * Searches only direct children; the matched row is removed from the listener's map before its
     * view is removed.
     */
    public void onFolderRemoved(BookmarkId folderId) {
        for (int i = 0; i < folderContainer.getChildCount(); i++) {
            FolderTreeItem child = (FolderTreeItem) folderContainer.getChildAt(i);
            if (child.getBookmarkId().equals(folderId)) {
                listener.removeFromMap(child);
                folderContainer.removeView(child);
                return;
            }
        }
    }

    /**
     * Reloads the stored title into the label.
     */
    public void onFolderRenamed() {
        folderTextView.setText(bookmarkModel.getBookmarkById(bookmarkId).getTitle());
    }

    public BookmarkId getBookmarkId() {
        return bookmarkId;
    }

    /**
     * Runs once the XML children exist, and every view field used elsewhere is looked up here.
     * gestureListener is already set, because its field initializer ran during construction.
     */
    @Override
    protected void onFinishInflate() {
        this.folderInfo = (LinearLayout) findViewById(R.id.folder_info);
        gestureDetector = new GestureHandler(getContext(), gestureListener);
        folderInfo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the row's normal touch handling continue after the gesture
                // handler has seen the event.
                return false;
            }
        });
        folderInfo.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return gestureDetector.onGenericMotionEvent(event);
            }
        });
        this.folderArrow = (ImageView) findViewById(R.id.folder_arrow);
        this.folderIcon = (ImageView) findViewById(R.id.folder_folder);
        folderEditText = (EditText) findViewById(R.id.folder_edit_text);
        folderEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.setKeyboardVisibility(getContext(), v, hasFocus);
                // On losing focus, the typed text is shown at once and is then either saved, or
                // replaced by the stored title if the model rejects it. The null check covers
                // focus changes that happen before initialize binds an id.
                if (!hasFocus) {
                    folderTextView.setText(folderEditText.getText());
                    folderTextView.setVisibility(View.VISIBLE);
                    folderEditText.setVisibility(View.GONE);
                    String newTitle = folderTextView.getText().toString();
                    if (bookmarkId != null) {
                        if (!bookmarkModel.isValidTitle(bookmarkId, newTitle)) {
                            folderTextView.setText(bookmarkModel.getBookmarkById(bookmarkId).getTitle());
                        } else {
                            bookmarkModel.setBookmarkTitle(bookmarkId, folderTextView.getText().toString());
                        }
                    }
                }
            }
        });
        folderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Goes on only for the Done action, or for a key-down of Enter or D-pad center.
                // Any other case returns false so default editor handling runs; an Enter key-up,
                // for example, returns false.
                if ((actionId != EditorInfo.IME_ACTION_DONE) &&
                        (event == null || ((event.getKeyCode() != KeyEvent.KEYCODE_ENTER) && (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER)) ||
                                (event.getAction() != KeyEvent.ACTION_DOWN))) {
                    return false;
                }
                listener.clearFocus();
                return true;
            }
        });
        folderTextView = (TextView) findViewById(R.id.folder_text_view);
        folderContainer = (LinearLayout) findViewById(R.id.folder_container);
        // Tapping the arrow toggles expansion and also asks the listener to clear focus.
        folderArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChildExpanded();
                listener.clearFocus();
            }
        });
    }

    /**
     * Only the info row is marked selected. Skipping the super call keeps selection from spreading
     * to the nested child rows, and the null check covers calls made before onFinishInflate.
     */
    @Override
    public void setSelected(boolean selected) {
        if (folderInfo != null) {
            folderInfo.setSelected(selected);
        }
    }

    public void toggleChildExpanded() {
        expanded = !expanded;
        updateExpandState();
    }

    /**
     * The external root keeps the phone icon whether it is expanded or collapsed, so for it only
     * the arrow and the container visibility change.
     */
    private void updateExpandState() {
        if (expanded) {
            folderArrow.setImageResource(R.drawable.arrow_down_normal);
            folderIcon.setImageResource(externalRoot ? R.drawable.listfolder_phone : R.drawable.listfolder_open);
            folderContainer.setVisibility(View.VISIBLE);
        } else {
            folderArrow.setImageResource(R.drawable.arrow_right_normal);
            folderIcon.setImageResource(externalRoot ? R.drawable.listfolder_phone : R.drawable.listfolder_normal);
            folderContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Forwards gestures on the info row to the FolderTreeBase listener, passing this row, and
     * single taps go to its onSingleTabUp. Each forwarded result is false when no listener is
     * bound.
     */
    private GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent e) {
            return listener != null && listener.onSingleTapUpMouseRight(e, FolderTreeItem.this);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress(e, FolderTreeItem.this);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return listener != null && listener.onSingleTabUp(e, FolderTreeItem.this);
        }

        // A double tap only asks the listener to clear focus, and it always reports the event as
        // handled.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            listener.clearFocus();
            return true;
        }
    };
}
