/*
 * List adapter over a history-group cursor that mixes date-style header rows with history entry
 * rows. Every row is built in getView straight from the cursor position, so newView and bindView
 * do no work. Column 5 marks header rows; those become plain, disabled TextViews, while entries
 * become CommonListRow1 rows with favicon, title and a delete icon. Tapping a row loads its URL in
 * the current tab and hides the right panel. Tapping the delete icon removes the record in the
 * background and then calls the registered listener.
 */
package com.melsavio.browser_lite.downloadlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.chromium.chrome.shell.menu.RightPanelManager;

public class HistoryAdapter extends CursorAdapter {

    /**
     * One listener serves both a row and its delete icon. It tells them apart by view class, and
     * both carry the same BrowseRecord tag set in getView.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BrowseRecord data = (BrowseRecord) v.getTag();
            if (v instanceof CommonListRow1) {
                if (data != null && !TextUtils.isEmpty(data.getUrl())) {
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab(data.getUrl());
                    RightPanelManager.getInstance(v.getContext()).hideContent();
                }
            } else if (v instanceof ImageView) {
                if (null != data) {
                    deleteItem(data);
                }
            }
        }
    };


    private Context context;
    private OnDeleteHistoryListener deleteListener;

    public HistoryAdapter(Context context) {
        // Starts with no cursor; true is CursorAdapter's autoRequery flag.
        super(context, null, true);
        this.context = context;
    }

    /**
     * Never used, because getView below builds every row itself and does not call the superclass.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * Two types, 0 for entry rows and 1 for headers, taken from column 5. This lets the ListView
     * hand back convertViews of the matching kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor to the position. A null or empty cursor reports type 0.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            // column 5 holds the group-head flag
            return cursor.getInt(5);
        }
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            // Header rows (flag 1) are disabled, so they take no clicks or selection.
            return cursor.getInt(5) == 1 ? false : true;
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            BrowseRecord bookmark = BrowseRecord.getRecordInfoFromHistoryGroup(cursor);
            // Header text styling is set only when a new TextView is made; a recycled one keeps
            // its styling and only gets new text.
            if (bookmark.getHead() == 1) {
                TextView head;
                if (null == convertView || !(convertView instanceof TextView)) {
                    head = new TextView(context);
                    int pad  = AppUtils.dp2px(context, 10);
                    int padH  = AppUtils.dp2px(context, 16);
                    head.setTextColor(context.getResources().getColor(R.color.text_color_normal_light));
                    head.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    head.setPadding(padH,pad,padH,pad);
                } else {
                    head = (TextView) convertView;
                }
                head.setText(bookmark.getTitle());
                return head;
            }

            CommonListRow1 favoriteGroup;
            // The instanceof check keeps a recycled header TextView from being cast as an entry
            // row. Icon sizes and padding are set only on creation: the left icon is a 16 dp
            // square with a 16 dp right margin, and the right icon is 16 dp tall.
            if (null == convertView || !(convertView instanceof CommonListRow1)) {
                favoriteGroup = new CommonListRow1(context);
                favoriteGroup.setClickable(true);
                int pad = AppUtils.dp2px(context, 16);
                favoriteGroup.setPadding(pad, 0, pad, 0);
                favoriteGroup.getImageLeft().setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) favoriteGroup.getImageLeft().getLayoutParams();
                int width = AppUtils.dp2px(context, 16);
                layoutParams.width = width;
                layoutParams.height = width;
                layoutParams.rightMargin = width;
                favoriteGroup.getImageLeft().setLayoutParams(layoutParams);
                favoriteGroup.getImageLeft().setScaleType(ImageView.ScaleType.FIT_CENTER);

                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) favoriteGroup.getImageRight().getLayoutParams();
                layoutParams1.height = width;
                favoriteGroup.getImageRight().setLayoutParams(layoutParams1);
                favoriteGroup.getImageRight().setScaleType(ImageView.ScaleType.FIT_CENTER);
                favoriteGroup.getImageRight().setPadding(pad, 0, pad, 0);
            } else {
                favoriteGroup = (CommonListRow1) convertView;
            }
            // These settings run on every bind, because a recycled row still holds the previous
            // record's tag, text and icon.
            favoriteGroup.setTag(bookmark);
            favoriteGroup.setTitleText(bookmark.getTitle());
            favoriteGroup.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            favoriteGroup.getTitleView().setTextColor(Color.GRAY);
            favoriteGroup.getSummaryView().setSingleLine();
            favoriteGroup.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
            favoriteGroup.setSummaryText(bookmark.getUrl());
            // The URL is kept in the summary view but hidden, so only the title shows.
            favoriteGroup.getSummaryView().setVisibility(View.GONE);
            loadFavicon(favoriteGroup.getImageLeft(), bookmark.getFavicon(), R.drawable.default_favicon_16);
            favoriteGroup.getImageRight().setVisibility(View.VISIBLE);
            favoriteGroup.getImageRight().setImageResource(R.drawable.list_right_close);
            favoriteGroup.getImageRight().setTag(bookmark);
            favoriteGroup.getImageRight().setOnClickListener(itemClickListener);
            favoriteGroup.setOnClickListener(itemClickListener);
            favoriteGroup.setHeight(AppUtils.dp2px(context, 38));
            return favoriteGroup;
        }
        return null;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Example: constraint "news" queries the URI with is_head=0 and the selection url LIKE
        // '%news%' OR title LIKE '%news%'. An empty constraint uses the plain URI but still builds
        // a selection.
        Uri uri = BrowserProviderContract.HistoryGroupContract.CONTENT_URI.buildUpon().appendQueryParameter("is_head", "0").build();
        if (TextUtils.isEmpty(constraint)) {
            uri = BrowserProviderContract.HistoryGroupContract.CONTENT_URI;
        }
        // escape single quotes so the keyword stays inside the SQL string literal
        String keyword = String.valueOf(constraint).replace("'", "''");
        String selection = "url LIKE '%" + keyword + "%' OR title LIKE '%" + keyword + "%'";
        return context.getContentResolver().query(uri, null, selection, null, null);
    }

    public void setOnDeleteHistoryListener(OnDeleteHistoryListener listener) {
        deleteListener = listener;
    }


    /**
     * Does nothing for a null ImageView; falls back to the given drawable when there are no bytes
     * or decoding fails.
     */
    private void loadFavicon(ImageView icon, byte[] iconBuffer, int defaultIconId) {
        if (null == icon) {
            return;
        }
        Bitmap bitmap = decodeFavicon(iconBuffer);
        if (null != bitmap) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(defaultIconId);
        }

    }

    /**
     * Decoded bytes are rescaled to a square whose side is the ic_width dimension; null bytes or a
     * failed decode return null.
     */
    private Bitmap decodeFavicon(byte[] iconBuffer) {
        Bitmap bitmap = null;
        if (iconBuffer != null) {
            bitmap = BitmapUtils.decodeByte2Array(iconBuffer);
            if (bitmap != null) {
                int bwidth = bitmap.getWidth();
                int bheight = bitmap.getHeight();
                int width = (int) context.getResources().getDimension(R.dimen.ic_width);
                bitmap = BitmapUtils.changeBitmapToSuitable(bitmap, bwidth, bheight, width, width);
            }
        }
        return bitmap;
    }

    /**
     * The delete runs on a parallel background task so the database write stays off the UI thread.
     * The listener is called in onPostExecute on the UI thread. The adapter does not requery its
     * cursor here; any refresh is left to the listener.
     */
    public void deleteItem(final BrowseRecord record) {
        new ParallelAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HistoryDao.deleteHistoryById(context, record.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                onDeleteDone(v);
            }

            protected void onDeleteDone(Void v) {
                if (deleteListener != null) {
                    deleteListener.onDeleteFinish();
                }
            }
        }.parallelExecute(new Void[0]);


    }

    /**
     * Builds a new BrowseRecord from the row at the position, or returns null when the cursor is
     * null or empty.
     */
    @Override
    public BrowseRecord getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            return BrowseRecord.getRecordInfoFromHistoryGroup(cursor);
        }
        return null;
    }

    public interface OnDeleteHistoryListener {
        public void onDeleteFinish();
    }
}
