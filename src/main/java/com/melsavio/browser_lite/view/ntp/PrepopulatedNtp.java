/*
 * Loads the bundled tile list once per process from the JSON asset "prepopulated_ntp" and keeps it
 * in a static cache. The locale, the device type and a stored preference decide which JSON array
 * key is read. Each element gives a title, a URL and an asset icon path, which is decoded into a
 * bitmap. NtpAdapter calls getPrepopulatedPages on every reset and matches saved entries against
 * the result by URL.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ChannelUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrepopulatedNtp {

    /**
     * Assigned before loading starts, so a failed load leaves a partial or empty list that is
     * returned on every later call instead of being retried.
     */
    private static List<SiteInfo> cachedPages;

    public static List<SiteInfo> getPrepopulatedPages(Context context) {

        if (cachedPages == null) {
            cachedPages = new ArrayList<>();

            boolean isInternational = AppUtils.isInternational(context);
            InputStream inputStream = null;
            try {
                // The whole asset is read into memory in 2048-byte chunks and decoded as UTF-8
                // before JSON parsing.
                inputStream = context.getAssets().open("prepopulated_ntp");
                ByteArrayOutputStream ss = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    ss.write(buffer, 0, count);
                }
                String s = new String(ss.toByteArray(), "UTF-8");
                JSONObject json = new JSONObject(s);
                Locale locale = Locale.getDefault();
                String lang = locale.getLanguage();
                String country = locale.getCountry();
                String languageCountry = lang + "_" + country;
                // The key defaults to newtabpage_urls, switches to the x86 key on that device
                // type, and becomes the _en key whenever the locale is not zh_CN or the app is
                // international, which overrides x86. Example: en_US on any device gives
                // newtabpage_urls_en; zh_CN on an x86 device in a non-international build gives
                // newtabpage_urls_x86.
                String keyUrl = "newtabpage_urls";
                if (AppUtils.isPhoenixOSX86(context)) {
                    keyUrl = "newtabpage_urls_x86";
                }
                if (!languageCountry.equals(Locale.CHINA.toString()) || isInternational) {
                    keyUrl = "newtabpage_urls_en";
                }

                // The first chosen list key is persisted and reused afterwards
                SharedPreferences sharedPreferences = context.getSharedPreferences("default_pre_ntp", 0);
                String key_ntp = sharedPreferences.getString("key_ntp", null);
                // Once a key is stored, it wins over the key computed above, so later locale
                // changes do not change the bundled list.
                if (TextUtils.isEmpty(key_ntp)) {
                    sharedPreferences.edit().putString("key_ntp", keyUrl).commit();
                } else {
                    keyUrl = key_ntp;
                }

                // getJSONArray and getString throw on a missing key, and a non-object element
                // gives a null jsonObject. Either case ends the loop through the catch, keeping
                // the entries added so far.
                JSONArray install_url = json.getJSONArray(keyUrl);
                for (int i = 0; i < install_url.length(); i++) {
                    JSONObject jsonObject = install_url.optJSONObject(i);
                    String title = jsonObject.getString("title");
                    String url = jsonObject.getString("url");
                    String icon = jsonObject.getString("icon");
                    Bitmap ntpThumbnail = decodeAsset(context, icon);
                    SiteInfo siteInfo = new SiteInfo(title, url, ntpThumbnail, true, 0);
                    cachedPages.add(siteInfo);
                }
                // For one channel, one extra bundled site is appended after the JSON entries.
                if(ChannelUtils.isChannel(context,"zhiku")){
                    Bitmap ntpWhThumbnail = decodeAsset(context, "ntp_thumbnail/wahe.jpg");
                    SiteInfo siteInfoWh = new SiteInfo("示例站点", "http://www.partner.example", ntpWhThumbnail, true, 0);
                    cachedPages.add(siteInfoWh);
                }
            } catch (Exception e) {
                // Any IO or JSON failure is passed to handleCaughtException, and the method still
                // returns the cached list.
                AppUtils.handleCaughtException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return cachedPages;
    }

    /**
     * Closes the asset stream even when decoding throws; a null bitmap from decodeStream is
     * returned as is.
     */
    private static Bitmap decodeAsset(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
