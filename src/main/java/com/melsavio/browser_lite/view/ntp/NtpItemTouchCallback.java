/*
 * Drag handling for new-tab tiles in a RecyclerView. Long-press drag is off, so drags start only
 * when requested explicitly, and swiping is off. onMove reorders the list given at construction
 * and tells the adapter. onSelectedChanged records the start position and enlarges the tile, and
 * clearView shrinks it back and, if the position changed, writes the new order to the database in
 * the background.
 */
package com.melsavio.browser_lite.view.ntp;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.db.dao.NtpDao.NtpItem;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class NtpItemTouchCallback extends ItemTouchHelper.Callback {

    private NtpAdapter adapter;
    private ArrayList<SiteInfo> items;
    /**
     * Adapter position recorded when the drag starts; clearView compares it with the final
     * position to decide whether anything moved.
     */
    private int lastPosition;

    public NtpItemTouchCallback(NtpAdapter adapter, ArrayList<SiteInfo> items) {
        this.adapter = adapter;
        this.items = items;
    }


    @Override
    public boolean isItemViewSwipeEnabled() {
        return super.isItemViewSwipeEnabled();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * Grid layouts may drag in all four directions, linear layouts only vertically, and other
     * layout managers not at all; swipe flags are always 0.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dropped, RecyclerView.ViewHolder target) {
        int fromPosition = dropped.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        if (toPosition == items.size() - 1 || toPosition == items.size() - 2) {
            return false;
        }
        SiteInfo siteInfo = items.remove(fromPosition);
        items.add(toPosition, siteInfo);
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * The helper passes a null holder when the drag ends, so returning early keeps lastPosition at
     * the start position.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder == null) {
            return;
        }
        lastPosition = viewHolder.getAdapterPosition();
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // The tile is enlarged to 1.15 times over 300 ms while dragged; clearView restores
            // scale 1.
            viewHolder.itemView.animate().scaleX(1.15f).scaleY(1.15f).setDuration(300).start();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(final RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        Logger.w(lastPosition + " **clearView ** " + viewHolder.getAdapterPosition());
        viewHolder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        int currentPosition = viewHolder.getAdapterPosition();
        // Only after a real move is every item written back with order equal to its index, 0 to
        // n-1, and ntp_max_order set to n-1, so the next manual add gets n. The work runs off the
        // main thread and reads a copy of the items list taken on the main thread.
        if (lastPosition != currentPosition) {
            final ArrayList<SiteInfo> snapshot = new ArrayList<SiteInfo>(items);
            new ParallelAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < snapshot.size(); i++) {
                        SiteInfo siteInfo = snapshot.get(i);
                        NtpItem ntpItem = new NtpItem();
                        ntpItem.mUrl = siteInfo.url;
                        ntpItem.mTitle = siteInfo.title;
                        ntpItem.mOrderNumber = i;
                        NtpDao.updateNtpItem(recyclerView.getContext(), ntpItem);
                        if (i == snapshot.size() - 1) {
                            PrefsUtils.putInt(recyclerView.getContext(), "ntp_max_order", i);
                        }
                    }
                    return null;
                }
            }.parallelExecute();
        }

    }
}
