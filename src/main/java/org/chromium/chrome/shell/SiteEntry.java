/*
 * Mutable record for one site tile: title, URL, thumbnail and favicon bitmaps, an optional icon
 * string, a prepopulated flag, and either an attempt count or a reset timestamp. The three
 * constructors differ only in which of icon, attempt and resetTimestamp they set, and the rest are
 * left null or 0. clear releases the bitmap memory.
 */
package org.chromium.chrome.shell;

import android.graphics.Bitmap;

public class SiteEntry {
    public String title;
    public String url;
    public Bitmap thumbnail;
    public Bitmap favicon;
    public boolean prepopulated;
    public int attempt;
    public long resetTimestamp;
    public String icon;

    public SiteEntry(String title, String url, Bitmap thumbnail, Bitmap favicon, boolean prepopulated, int attempt) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
        this.favicon = favicon;
        this.prepopulated = prepopulated;
        this.attempt = attempt;
        this.resetTimestamp = 0;
    }

    public SiteEntry(String title, String url, Bitmap thumbnail, Bitmap favicon, String icon, boolean prepopulated, int attempt) {
        this.title = title;
        this.url = url;
        this.icon = icon;
        this.thumbnail = thumbnail;
        this.favicon = favicon;
        this.prepopulated = prepopulated;
        this.attempt = attempt;
        this.resetTimestamp = 0;
    }

    /**
     * This form sets attempt to 0, while the others set resetTimestamp to 0, so a new entry has at
     * most one of the two non-zero.
     */
    public SiteEntry(String title, String url, Bitmap thumbnail, Bitmap favicon, boolean prepopulated, long resetTimestamp) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
        this.favicon = favicon;
        this.prepopulated = prepopulated;
        this.attempt = 0;
        this.resetTimestamp = resetTimestamp;
    }

    /**
     * The fields still reference the recycled bitmaps afterward, so the entry should not be drawn
     * once cleared.
     */
    public void clear() {
        if (thumbnail != null) thumbnail.recycle();
        if (favicon != null) favicon.recycle();
    }
}
