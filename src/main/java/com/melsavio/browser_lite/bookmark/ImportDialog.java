/*
 * Builds the import dialog on ContentDialog: a one-line path box added to its content area, plus
 * three buttons for cancel, replace and new folder. Both import buttons go through startImport,
 * which passes a merge flag of true for replace and false for new folder.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.melsavio.browser.R;

import org.chromium.chrome.shell.menu.BookmarkPanel;

/**
 * Asks for the bookmarks HTML file to import, starting at the external storage root, and how to
 * import it: into a new folder (the right button, also Enter) or replacing the bookmarks (the
 * middle button, BookmarkImporter's merge mode).
 */
public class ImportDialog extends ContentDialog {
    private final Context context;
    private final EditText pathEdit;

    public ImportDialog(Context context, final BookmarkImporter.ImportConfirmListener listener) {
        super(context);
        this.context = context;
        setTitle(context.getString(R.string.import_bookmark_title));
        hideImge();
        setContent(context.getString(R.string.import_bookmark_hint));
        pathEdit = new EditText(context);
        pathEdit.setSingleLine(true);
        // URI text input, so the keyboard offers characters suited to typing a file path.
        pathEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        pathEdit.setText(BookmarkPanel.SD_CARD_PATH + "/");
        // Cursor placed at the end, so the file name is typed after the trailing slash.
        pathEdit.setSelection(pathEdit.getText().length());
        contentLayout.addView(pathEdit);

        setLeftButton(context.getString(R.string.string_cancel));
        setMiddleButton(context.getString(R.string.import_replace));
        setRightButton(context.getString(R.string.import_as_new_folder));
        setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setMiddleBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport(true, listener);
            }
        });
        setRightBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport(false, listener);
            }
        });
    }

    private void startImport(boolean merge, BookmarkImporter.ImportConfirmListener listener) {
        String path = pathEdit.getText().toString().trim();
        // The dialog closes first. The trimmed path, the mode and the caller's listener then go to
        // a new BookmarkImporter, and an empty path is passed on unchecked.
        dismiss();
        new BookmarkImporter(context, path, merge, listener);
    }
}
