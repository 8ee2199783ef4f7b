/*
 * Lets a folder row become an editable title box and commit the new title. The inflater runs
 * onFinishInflate, which finds the title box and wires the focus, editor-action and gesture
 * listeners. Then initialize fills the box from the bookmark model, and renameFolder selects the
 * text and takes focus. Losing focus, the IME Done action, or an Enter or D-pad centre key-down
 * all reach endEdit, and the editEnded flag lets it act once per renameFolder. Taps, mouse clicks
 * and long presses on folder_info go through GestureHandler to the listener, with this row passed
 * along.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

import org.chromium.chrome.shell.GestureHandler;

/**
 * Inline row that renames a folder in place, as FolderTreeItem does in the folder tree. When the
 * edit ends, a valid title is saved and the listener's clearFocus is called once.
 */
public class BookmarkEditItem extends LinearLayout {
    /**
     * Row being edited; it stays null until initialize runs, and while it is null endEdit saves
     * nothing.
     */
    private BookmarkId bookmarkId;
    private BookmarkEditItemListener listener;
    private BookmarkManager bookmarkModel;
    private EditText folderEditText;
    private GestureHandler gestureDetector;
    /**
     * Set by endEdit and cleared only by renameFolder. Focus loss and the editor action can both
     * reach endEdit in one edit, and this flag makes the save and the clearFocus call happen a
     * single time.
     */
    private boolean editEnded;

    public BookmarkEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses folderEditText, so call it only after inflation has run onFinishInflate; a bookmark the
     * model does not know leaves the box empty.
     */
    public void initialize(BookmarkId bookmarkId, BookmarkEditItemListener listener) {
        this.bookmarkId = bookmarkId;
        this.listener = listener;
        this.bookmarkModel = BookmarkManager.getInstance(getContext());
        BookmarkNode node = bookmarkModel.getBookmarkById(bookmarkId);
        folderEditText.setText(node == null ? "" : node.getTitle());
    }

    public void renameFolder() {
        // Reset first so that the edit starting here can end again, even though an earlier edit
        // already ended.
        editEnded = false;
        folderEditText.selectAll();
        // requestFocus fires the focus listener set in onFinishInflate, which shows the keyboard.
        setEditFocus(true);
    }

    /**
     * True gives the title box the focus; false ends the edit.
     */
    public void setEditFocus(boolean focus) {
        if (focus) {
            folderEditText.requestFocus();
        } else {
            endEdit();
        }
    }

    /**
     * An invalid title keeps the stored one. The row is usually removed by the listener, which
     * takes its focus away again, so later calls do nothing.
     */
    private void endEdit() {
        if (editEnded) {
            return;
        }
        editEnded = true;
        AppUtils.setKeyboardVisibility(getContext(), folderEditText, false);
        String newTitle = folderEditText.getText().toString();
        if (bookmarkId != null && bookmarkModel.isValidTitle(bookmarkId, newTitle)) {
            bookmarkModel.setBookmarkTitle(bookmarkId, newTitle);
        }
        if (listener != null) {
            listener.clearFocus();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View folderInfo = findViewById(R.id.folder_info);
        folderEditText = (EditText) findViewById(R.id.folder_edit_text);
        // GestureHandler turns the raw events from folder_info into the tap, double-tap and
        // long-press callbacks of gestureListener below.
        gestureDetector = new GestureHandler(getContext(), gestureListener);
        folderInfo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the touch unconsumed, so folder_info and its children
                // still handle it normally; the detector only watches the stream.
                return false;
            }
        });
        folderInfo.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Mouse and other generic motion is consumed only when the handler reports that it
                // used the event.
                return gestureDetector.onGenericMotionEvent(event);
            }
        });
        folderEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard follows the focus both ways, and losing focus also ends the edit,
                // so tapping elsewhere commits the title.
                AppUtils.setKeyboardVisibility(getContext(), v, hasFocus);
                if (!hasFocus) {
                    endEdit();
                }
            }
        });
        folderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME Done, or an Enter or D-pad centre key-down, ends the edit.
                if ((actionId != EditorInfo.IME_ACTION_DONE) &&
                        (event == null || ((event.getKeyCode() != KeyEvent.KEYCODE_ENTER) && (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER)) ||
                                (event.getAction() != KeyEvent.ACTION_DOWN))) {
                    return false;
                }
                endEdit();
                // Returning true tells the editor the action was handled.
                return true;
            }
        });
    }

    /**
     * Each callback hands the event to the listener along with this row. With no listener, long
     * press is ignored and the tap callbacks return false, leaving the event unhandled.
     */
    private GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress(e, BookmarkEditItem.this);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return listener != null && listener.onSingleTabUp(e, BookmarkEditItem.this);
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent e) {
            return listener != null && listener.onSingleTapUpMouseRight(e, BookmarkEditItem.this);
        }

        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent e) {
            return listener != null && listener.onSingleTapUpMouseLeft(e, BookmarkEditItem.this);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return listener != null && listener.onMouseLeftDoubleTap(e, BookmarkEditItem.this);
        }
    };
}
