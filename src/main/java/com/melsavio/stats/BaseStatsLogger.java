/*
 * Buffers stats events in memory and writes them in batches through the abstract persist method
 * that subclasses implement. Each log call builds an event with an overridable factory method,
 * appends it to pendingEvents under that list's lock, and calls scheduleFlush. scheduleFlush sends
 * a flush message to flushHandler either at once or after ten seconds. The handler copies and
 * clears the buffer under the lock, then joins the events into comma-terminated JSON text outside
 * it; commit does the same work synchronously. Subclasses also supply reading, deleting and the
 * last upload time.
 */
package com.melsavio.stats;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melsavio.json.MainThreadHandler;

import java.util.ArrayList;
import java.util.Map;

public abstract class BaseStatsLogger implements StatsLogger {
    protected Context context = null;
    /**
     * Shared between the log callers and flushHandler; every access is synchronized on this list.
     */
    private ArrayList<StatsItem> pendingEvents = new ArrayList<>();
    /**
     * Runs on the looper of MainThreadHandler.get(), so a scheduled flush persists on that thread,
     * not on the thread that logged.
     */
    private Handler flushHandler = new Handler(MainThreadHandler.get().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The literal 1 equals EVENT_FLUSH_DATA, the only message this handler acts on.
                case 1:
                    ArrayList<StatsItem> events = null;
                    synchronized (pendingEvents) {
                        int messageCount = pendingEvents.size();
                        if (messageCount > 0) {
                            // Copies the events so the lock is released before persistEvents does
                            // its slower write; events logged meanwhile go into the cleared list.
                            events = new ArrayList<>(pendingEvents);
                            pendingEvents.clear();
                        }
                    }
                    if (null != events) {
                        persistEvents(events);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    BaseStatsLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    private static final int EVENT_FLUSH_DATA = 1;

    @Override
    public void logAction(String category, String action) {
        synchronized (pendingEvents) {
            ActionEvent event = createActionEvent(category, action);
            pendingEvents.add(event);
            scheduleFlush();
        }
    }

    @Override
    public void logEvent(String category, String action, String label, float value) {
        synchronized (pendingEvents) {
            ValueEvent event = createValueEvent(category, action, label, value);
            pendingEvents.add(event);
            scheduleFlush();
        }
    }

    @Override
    public void logEvent(String category, String action, String label, float value, long timeInMilliSeconds) {
        synchronized (pendingEvents) {
            TimedValueEvent event = createTimedValueEvent(category, action, label, value, timeInMilliSeconds);
            pendingEvents.add(event);
            scheduleFlush();
        }
    }

    @Override
    public void logTrackAction(String category, String action, String label
            , String sourceUri, String targetUri, String property, float value, Map<String, String> extra) {
        synchronized (pendingEvents) {
            StatsEvent event = createTrackActionEvent(category, action, label, sourceUri, targetUri
                    , property, value, extra);
            pendingEvents.add(event);
            scheduleFlush();
        }
    }

    @Override
    public void commit() {
        // Writes on the calling thread while holding the lock, so log calls on other threads wait
        // until the write ends; a flush message already queued then finds the list empty and does
        // nothing.
        synchronized (pendingEvents) {
            int messageCount = pendingEvents.size();
            if (messageCount > 0) {
                persistEvents(pendingEvents);
                pendingEvents.clear();
            }
        }
    }


    /**
     * The create methods are hooks a subclass can override to return a subtype of the same event
     * class.
     */
    protected ActionEvent createActionEvent(String category, String action) {
        return new ActionEvent(category, action);
    }

    protected ValueEvent createValueEvent(String category, String action, String label, float value) {
        return new ValueEvent(category, action, label, value);
    }

    protected TimedValueEvent createTimedValueEvent(String category, String action, String label
            , float value, long timeInMilliSeconds) {
        return new TimedValueEvent(category, action, label, value, timeInMilliSeconds);
    }

    protected StatsEvent createTrackActionEvent(String category, String action, String label
            , String sourceUri, String targetUri, String property, float value, Map<String, String> extra) {
        return new StatsEvent(category, action, label, sourceUri, targetUri, property, value, extra);
    }

    /**
     * Called with the lock already held; Java locks are reentrant, so the nested synchronized does
     * not deadlock. At 100 or more buffered events, any delayed flush is replaced by an immediate
     * one. Otherwise a 10,000 ms flush is queued only if none is pending, so a burst of 5 events
     * causes one flush 10 seconds after the first.
     */
    private void scheduleFlush() {
        synchronized (pendingEvents) {
            int messageCount = pendingEvents.size();
            if (messageCount >= 100) {
                flushHandler.removeMessages(EVENT_FLUSH_DATA);
                flushHandler.sendEmptyMessage(EVENT_FLUSH_DATA);
            } else if (messageCount > 0
                    && !flushHandler.hasMessages(EVENT_FLUSH_DATA)) {
                flushHandler.sendEmptyMessageDelayed(EVENT_FLUSH_DATA, 10000);
            }
        }
    }

    /**
     * Output is each event's toString followed by a comma; for example, two events give
     * "{...},{...},". StatsManager strips that trailing comma before wrapping the text in
     * brackets.
     */
    private void persistEvents(ArrayList<StatsItem> events) {
        if (null != events && events.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (StatsItem event : events) {
                builder.append(event.toString());
                builder.append(',');
            }
            persist(builder.toString());
        }
    }

    /**
     * Package-private, so subclasses must live in com.melsavio.stats.
     */
    abstract void persist(String data);
    public abstract String readAll();
    public abstract boolean deleteAll();
    public abstract long readLastUploadTime();
    public abstract void storeLastUploadTime(long timeInMillis);
}
