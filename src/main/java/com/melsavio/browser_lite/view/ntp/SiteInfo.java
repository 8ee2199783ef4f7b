/*
 * Mutable holder for one new-tab tile, holding its title, URL, optional icon, a flag for bundled
 * origin and a timestamp. The adapter changes its public fields in place.
 */
package com.melsavio.browser_lite.view.ntp;

import android.graphics.Bitmap;

public class SiteInfo {
    public String title;
    public String url;
    public Bitmap favicon;
    public boolean prepopulated;
    public long resetTimestamp;

    public SiteInfo(String title, String url, Bitmap favicon, boolean fromPackage, long resetTimestamp) {
        this.title = title;
        this.url = url;
        this.favicon = favicon;
        // The constructor's fromPackage argument becomes prepopulated.
        this.prepopulated = fromPackage;
        this.resetTimestamp = resetTimestamp;
    }

    @Override
    public String toString() {
        // Leaves out the favicon bitmap.
        return "SiteInfo{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", prepopulated=" + prepopulated +
                ", resetTimestamp=" + resetTimestamp +
                '}';
    }
}
