/*
 * Builds the tiles of a new-tab grid from saved entries, bundled pages and, when enabled, two
 * trailing action tiles. resetSiteInfo fills mSiteInfoList from NtpDao and marks each entry whose
 * URL matches a bundled page as prepopulated, giving it the bundled icon; it then appends the
 * shared add and modify items. onBindViewHolder maps each list entry onto a NtpViewHolder and
 * wires listeners that forward clicks, long clicks and removals to one ItemActionListener.
 * setBtnCloseShow switches an edit mode that shows close buttons and swaps the modify tile's icon,
 * but it notifies nothing, so the caller must trigger a rebind for the change to appear.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.view.FaviconImageView;

import java.util.ArrayList;
import java.util.List;

public class NtpAdapter extends RecyclerView.Adapter<NtpAdapter.NtpViewHolder> {

    /**
     * Set once in the constructor; when false, resetSiteInfo adds neither the add tile nor the
     * modify tile.
     */
    private final boolean showAddButtons;
    private final Context context;

    /**
     * Backing list for every tile in display order; it is public and is changed both by
     * resetSiteInfo and by the close listener, which keeps adapter positions in step through
     * notifyItemRemoved.
     */
    public final ArrayList<SiteInfo> mSiteInfoList;

    /**
     * Edit-mode flag read at bind time, so it only affects rows bound after it changes.
     */
    private boolean showCloseButton = false;

    /**
     * Decoded once in the constructor; onBindViewHolder gives one or the other to the modify tile,
     * depending on showCloseButton.
     */
    private Bitmap editIcon = null;
    private Bitmap doneIcon = null;

    public void setBtnCloseShow(boolean show) {
        showCloseButton = show;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    private ItemActionListener itemActionListener;

    public NtpAdapter(Context context, boolean showAddButtons) {
        editIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fav_edit);
        doneIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fav_done);
        this.showAddButtons = showAddButtons;

        this.context = context;
        mSiteInfoList = new ArrayList<SiteInfo>();
        // Runs last because it loads data through context, and createModifyItem needs editIcon to
        // be set already.
        resetSiteInfo();
    }

    @Override
    public NtpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.newtab_nativepage_item, parent, false);
        NtpViewHolder vh = new NtpViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final NtpViewHolder holder, final int position) {
        // Local copy, so the action tiles can force it off for their own row without changing the
        // adapter-wide flag.
        boolean showCloseBtn = showCloseButton;

        SiteInfo site = mSiteInfoList.get(position);

        holder.itemView.setFocusable(true);

        // The "modify" entry toggles between edit and done icons and never shows a close button
        if (TextUtils.equals(site.url, "chrome-native://modify_ntp/")) {
            // This changes the shared SiteInfo object itself, so the cleared title and chosen
            // favicon stay in the list, not just in this view.
            site.title = "";
            if (showCloseBtn) {
                site.favicon = doneIcon;
            } else {
                site.favicon = editIcon;
            }

            showCloseBtn = false;
        }

        // The add tile likewise shows no title and never gets a close button.
        if (TextUtils.equals(site.url, "chrome-native://add_ntp/")) {
            site.title = "";
            showCloseBtn = false;
        }

        if (clickListener != null) {
            // clickListener reads this SiteInfo back from the view's tag when the tile is clicked.
            holder.itemView.setTag(site);
            holder.itemView.setOnClickListener(clickListener);
        }

        if (longClickListener != null) {
            // Stored under a separate key, so it does not overwrite the SiteInfo tag set above.
            holder.itemView.setTag(R.id.ntp_item_group, holder);
            holder.itemView.setOnLongClickListener(longClickListener);
        }


        if (showCloseBtn) {
            // closeClickListener finds the tile to delete through this tag.
            holder.closeButton.setTag(site);
            holder.closeButton.setOnClickListener(closeClickListener);
            holder.closeButton.setVisibility(View.VISIBLE);
        } else {
            holder.closeButton.setVisibility(View.GONE);
        }

        holder.titleView.setVisibility(View.VISIBLE);
        holder.faviconView.setVisibility(View.VISIBLE);

        holder.titleView.setText(site.title);

        // The modify tile is always redrawn from its current favicon, and the favicon view's tag
        // is cleared. Without that, a site bound into this recycled holder later could match a
        // stale tag and skip loading its icon.
        if (TextUtils.equals(site.url, "chrome-native://modify_ntp/")) {
            holder.faviconView.setTag(null);
            holder.faviconView.getPrepopulatedIcon(site.favicon);
            return;
        }

        // The favicon view's tag records which site it last showed. Example: a holder rebound to
        // the same URL returns here, so its title and close button are updated but its icon is
        // left as it was.
        SiteInfo tag = (SiteInfo) holder.faviconView.getTag();

        if ((tag != null) && TextUtils.equals(tag.url, site.url)) {
            return;
        }

        holder.faviconView.setTag(site);

        // A bundled site with a decoded icon uses it directly; every other entry, including a
        // bundled one whose asset decoded to null, goes through getHomeIconForUrl.
        if (site.prepopulated && (site.favicon != null)) {
            holder.faviconView.getPrepopulatedIcon(site.favicon);
        } else {
            holder.faviconView.getHomeIconForUrl(site.url);
        }
    }

    @Override
    public int getItemCount() {
        return mSiteInfoList.size();
    }

    /**
     * Rebuilds the list from scratch and makes no notify call, so callers must refresh the adapter
     * themselves. A null or empty saved list leaves only the action tiles, or nothing at all when
     * showAddButtons is false.
     */
    public void resetSiteInfo() {
        mSiteInfoList.clear();

        List<SiteInfo> assetList = PrepopulatedNtp.getPrepopulatedPages(context);

        List<NtpDao.NtpItem> ntpList = NtpDao.getNtpList(context);

        if (ntpList != null && !ntpList.isEmpty()) {

            for (NtpDao.NtpItem item : ntpList) {
                SiteInfo siteInfo = new SiteInfo(item.mTitle, item.mUrl, null, false, 0);

                // Saved entries matching a bundled page reuse its bundled icon
                for (SiteInfo prepopulatedPage : assetList) {
                    // Only an exact URL string match counts, so a saved URL that differs from a
                    // bundled one only by a trailing slash keeps prepopulated false and a null
                    // favicon.
                    if (TextUtils.equals(prepopulatedPage.url, siteInfo.url)) {
                        siteInfo.prepopulated = true;
                        siteInfo.favicon = prepopulatedPage.favicon;
                        break;
                    }
                }

                mSiteInfoList.add(siteInfo);
            }
        }

        // addItem and modifyItem are created lazily and reused across resets, so the same objects
        // come back each time, along with any title or favicon changed during binding. They always
        // come last, add before modify.
        if (showAddButtons) {
            if (addItem == null) {
                addItem = createAddItem();
            }
            mSiteInfoList.add(addItem);

            if (modifyItem == null) {
                modifyItem = createModifyItem();
            }
            mSiteInfoList.add(modifyItem);
        }
    }

    private SiteInfo createAddItem() {
        Bitmap ntpThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_add_icon);
        SiteInfo site = new SiteInfo("Add", "chrome-native://add_ntp/", ntpThumbnail, true, 0);
        return site;
    }

    private SiteInfo createModifyItem() {
        SiteInfo site = new SiteInfo("modify", "chrome-native://modify_ntp/", editIcon, true, 0);
        return site;
    }

    private SiteInfo addItem;
    private SiteInfo modifyItem;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SiteInfo siteInfo = (SiteInfo) v.getTag();

            if (itemActionListener != null) {
                itemActionListener.onItemClicked(siteInfo);
            }
        }

    };


    /**
     * Forwards the holder stored under R.id.ntp_item_group. It returns false, so the long click is
     * not reported as consumed.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            SiteInfo siteInfo = (SiteInfo) view.getTag();
            NtpViewHolder holder = (NtpViewHolder) view.getTag(R.id.ntp_item_group);
            if (itemActionListener != null && holder != null) {
                itemActionListener.onItemLongClicked(holder);
            }

            return false;
        }
    };

    /**
     * Ids equal positions, so an item's id changes after a removal or a reset.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Callback for the three tile events. Every call site checks it for null first, so leaving it
     * unset simply drops the events.
     */
    interface ItemActionListener {
        void onItemLongClicked(NtpViewHolder item);

        void onItemClicked(SiteInfo siteInfo);

        void onItemRemoved(SiteInfo siteInfo);
    }

    /**
     * Deletes by URL only, since the DAO item gets just mUrl. It then removes and reports the
     * first list entry with the same URL. If no entry matches, storage is still changed, but the
     * list and the listener are left untouched.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SiteInfo siteInfo = (SiteInfo) v.getTag();

            if (siteInfo == null) {
                return;
            }

            NtpDao.NtpItem ntpItem = new NtpDao.NtpItem();
            ntpItem.mUrl = siteInfo.url;
            NtpDao.deleteNtp(context, ntpItem);

            int size = mSiteInfoList.size();
            int i = 0;
            for (; i < size; i++) {
                SiteInfo info = mSiteInfoList.get(i);
                if (TextUtils.equals(info.url, siteInfo.url)) {
                    break;
                }
            }

            if (i < size) {
                mSiteInfoList.remove(i);
                notifyItemRemoved(i);
                if (itemActionListener != null) {
                    itemActionListener.onItemRemoved(siteInfo);
                }
            }
        }
    };

    /**
     * Looks up each child view once per holder, so binding does not repeat findViewById.
     */
    public static class NtpViewHolder extends RecyclerView.ViewHolder {
        private FaviconImageView faviconView;
        private TextView titleView;
        private View frameView;
        private ImageButton closeButton;

        public NtpViewHolder(View view) {
            super(view);
            faviconView = (FaviconImageView) view.findViewById(R.id.ntp_item_favicon);
            titleView = (TextView) view.findViewById(R.id.ntp_item_title);
            closeButton = (ImageButton) view.findViewById(R.id.ntp_item_close);
            frameView = view.findViewById(R.id.ntp_item_frame);
        }

    }


}
