/*
 * Shows one edit dialog for bookmark input: a new or renamed folder, a bookmark's title and URL,
 * the startup URL, adding a bookmark, or changing a name while the URL stays locked. The static
 * show builds a BookmarkEditDialog and binds the caller's OkListener to its OK button. The type
 * then picks the heading, which of the title and URL rows appear, and where focus goes. On OK the
 * listener gets the type, both field texts and the checkbox state, and the dialog closes only when
 * it returns true. The keyboard is raised after showing and hidden on dismiss.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

public class BookmarkDialog {

    /**
     * Type codes choose the setup in the constructor's switch and are handed back unchanged to
     * onOkClicked, so one listener can tell the cases apart. Any other value falls to the default
     * branch.
     */
    public static final int TypeNewFolder = 1;
    public static final int TypeRenameFolder = 2;
    public static final int TypeRenameUrl = 3;
    public static final int TypeStartupUrl = 4;
    public static final int TYPE_ADD_BOOKMARK = 5;
    public static final int TYPE_ALTER_TAG_NAME = 6;

    public interface OkListener {
        /**
         * Returning true closes the dialog; returning false keeps it open with the typed text, for
         * example to reject an empty title. needSync carries the checkbox state, which only
         * TYPE_ADD_BOOKMARK sets and shows; other types pass whatever state the layout's checkbox
         * starts with.
         */
        public boolean onOkClicked(int type, String title, String url, boolean needSync);
    }

    /**
     * The created object is discarded; all work, including showing the dialog, happens in the
     * constructor.
     */
    public static void show(Context context, int type, String title, String url, OkListener okListener) {
        new BookmarkDialog(context, type, title, url, okListener);
    }

    /**
     * Builds and shows the edit dialog for the given type.
     */
    private BookmarkDialog(final Context context,
                           int type,
                           String title,
                           String url,
                           OkListener okListener) {

        // The dialog's dismiss handler casts context to Activity, so callers must pass an
        // Activity.
        final BookmarkEditDialog dlg = new BookmarkEditDialog(context);

        // Bound before the switch, so the later setButtonOk calls with a null listener only
        // relabel OK and keep this handler.
        dlg.bindOkListener(okListener, type);

        // Set by the cases whose text field should get the keyboard; TYPE_ADD_BOOKMARK and
        // TYPE_ALTER_TAG_NAME leave it false.
        boolean requestFocus = false;

        switch (type) {
            case TypeNewFolder:
                dlg.setTitleText(context.getString(R.string.string_newfolder));
                // Folders have no URL, so the URL row is hidden and emptied; onOkClicked still
                // receives the URL as an empty string.
                dlg.setUrlFields("", "", false);
                dlg.setTitleFields(context.getString(R.string.bookmark_popup_title), title, true);
                // Selecting the whole title lets the first keystroke replace it.
                dlg.titleEdit.setSelection(0, dlg.titleEdit.length());
                requestFocus = true;
                break;

            case TypeRenameFolder:
                dlg.setTitleText(context.getString(R.string.string_modify));
                dlg.setUrlFields("", "", false);
                dlg.setTitleFields(context.getString(R.string.bookmark_popup_title), title, true);
                dlg.titleEdit.setSelection(0, dlg.titleEdit.length());
                requestFocus = true;
                break;

            case TypeRenameUrl:
                dlg.setTitleText(context.getString(R.string.string_modify));
                dlg.setUrlFields(context.getString(R.string.bookmark_popup_url), url, true);
                dlg.setTitleFields(context.getString(R.string.bookmark_popup_title), title, true);
                dlg.titleEdit.setSelection(0, dlg.titleEdit.length());
                requestFocus = true;
                break;

            case TypeStartupUrl:
                dlg.setTitleText(context.getString(R.string.preferences_startup_url));
                dlg.setUrlFields(context.getString(R.string.bookmark_popup_url), url, true);
                // The title row is hidden and emptied, so onOkClicked receives an empty title for
                // this type.
                dlg.setTitleFields("", "", false);
                // Only the URL field shows here, so its text is selected and it gets the keyboard.
                dlg.urlEdit.setSelection(0, dlg.urlEdit.length());
                requestFocus = true;
                break;
            case TYPE_ADD_BOOKMARK:
                dlg.setTitleText(context.getString(R.string.bookmarks_add));
                dlg.setUrlFields(context.getString(R.string.bookmark_popup_url), url, true);
                dlg.setTitleFields(context.getString(R.string.bookmark_popup_title), title, true);
                dlg.setButtonOk(context.getString(R.string.string_add), null);
                dlg.setCheckbox(context.getString(R.string.add_ntp_title), false, true);
                // Focus is placed on dummyEdit rather than the title or URL field, and
                // requestFocus stays false, so no keyboard is raised.
                dlg.dummyEdit.requestFocus();
                break;
            case TYPE_ALTER_TAG_NAME:
                dlg.setTitleText(context.getString(R.string.ntp_alter_title_name));
                dlg.setUrlFields(context.getString(R.string.bookmark_popup_url), url, true);
                dlg.setTitleFields(context.getString(R.string.ntp_title), title, true);
                dlg.setButtonOk(context.getString(R.string.string_modify), null);
                // The URL is shown but cannot be edited, yet its text is still passed to
                // onOkClicked.
                dlg.urlEdit.setEnabled(false);
                break;
            // Unknown types show the dialog with both rows hidden, as the BookmarkEditDialog
            // constructor left them, and still raise the keyboard on titleEdit.
            default:
                requestFocus = true;
                break;
        }

        // If show throws, the exception goes to AppUtils and the keyboard request below still
        // runs.
        try {
            dlg.show();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        // Done after show so the target field is on screen; TypeStartupUrl is the only type that
        // aims the keyboard at urlEdit.
        if (requestFocus) {
            AppUtils.setKeyboardVisibility(context,
                    type == TypeStartupUrl ? dlg.urlEdit : dlg.titleEdit,
                    true);
        }
    }

    /**
     * Dialog with a fixed layout: heading, optional message, title row, URL row, checkbox, and OK,
     * cancel and middle buttons. Its fields are package-visible so the outer constructor can set
     * selection and focus on them directly.
     */
    public static final class BookmarkEditDialog extends Dialog {

        final TextView titleView;
        final TextView messageView;
        final View titleContainer;
        final TextView titleInfoView;
        final EditText titleEdit;
        final View urlContainer;
        final TextView urlInfoView;
        final EditText urlEdit;
        final CheckBox checkBox;
        final View okButton;
        final View cancelButton;
        final View middleButton;
        final EditText dummyEdit;

        public BookmarkEditDialog(final Context context) {
            super(context);

            // Must come before any content is added, since a window feature cannot be requested
            // once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCanceledOnTouchOutside(false);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hides the keyboard for whatever view the activity focuses once the dialog
                    // closes.
                    View view = ((Activity) context).getCurrentFocus();
                    AppUtils.setKeyboardVisibility(context, view, false);
                }
            });

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_layout, null);
            // Fixed 300 dp wide; the height wraps the content.
            addContentView(dialogView, new ViewGroup.LayoutParams(
                    AppUtils.dp2px(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT));

            titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
            messageView = (TextView) dialogView.findViewById(R.id.dialog_message);
            titleContainer = dialogView.findViewById(R.id.dialog_title_container);
            // Both input rows start hidden; setTitleFields and setUrlFields show them per type.
            titleContainer.setVisibility(View.GONE);
            titleInfoView = (TextView)dialogView.findViewById(R.id.dialog_title_info);
            titleEdit = (EditText) dialogView.findViewById(R.id.dialog_title_edit);
            urlContainer = dialogView.findViewById(R.id.dialog_url_container);
            urlContainer.setVisibility(View.GONE);
            urlInfoView = (TextView)dialogView.findViewById(R.id.dialog_url_info);
            urlEdit = (EditText) dialogView.findViewById(R.id.dialog_url_edit);
            checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox);
            okButton = dialogView.findViewById(R.id.dialog_ok);

            cancelButton = dialogView.findViewById(R.id.dialog_cancel);
            // Cancel only dismisses; the dismiss listener then hides the keyboard.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            middleButton = dialogView.findViewById(R.id.dialog_middle);
            // Stays hidden unless setButtonMiddle is called.
            middleButton.setVisibility(View.GONE);
            dummyEdit = (EditText) dialogView.findViewById(R.id.dummy_edit);
        }

        public void setTitleText(String title) {
            titleView.setText(title);
        }

        public void setMessage(String message) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        /**
         * The container's visibility follows show, while the text and checked state are set either
         * way.
         */
        public void setCheckbox(String text, boolean check, boolean show) {
            findViewById(R.id.dialog_checkbox_container).setVisibility(show ? View.VISIBLE : View.GONE);
            checkBox.setText(text);
            checkBox.setChecked(check);
        }

        /**
         * A null listener changes only the label and keeps the current click handler.
         */
        public void setButtonOk(String title, View.OnClickListener listener) {
            ((TextView) okButton).setText(title);
            if (listener != null) {
                okButton.setOnClickListener(listener);
            }
        }

        public void setButtonCancel(String title, View.OnClickListener listener) {
            ((TextView) cancelButton).setText(title);
            if (listener != null) {
                cancelButton.setOnClickListener(listener);
            }
        }

        public void setButtonMiddle(String title, View.OnClickListener listener) {
            middleButton.setVisibility(View.VISIBLE);
            ((TextView) middleButton).setText(title);
            if (listener != null) {
                middleButton.setOnClickListener(listener);
            }
        }

        /**
         * info labels the row and text fills the editable field; a hidden row still holds its
         * text, which onOkClicked receives.
         */
        private void setTitleFields(String info, String text, boolean show) {
            titleContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            titleInfoView.setText(info);
            titleEdit.setText(text);
        }

        private void setUrlFields(String info, String text, boolean show) {
            urlContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            urlInfoView.setText(info);
            urlEdit.setText(text);
        }

        /**
         * listener is called on each OK tap without a null check, so callers must pass one.
         */
        private void bindOkListener(final OkListener listener, final int type) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener.onOkClicked(type, titleEdit.getText().toString(),
                            urlEdit.getText().toString(), checkBox.isChecked())) {
                        dismiss();
                    }
                }
            });
        }
    }

}
