/*
 * Supplies a sorted country list to an AdapterView, one text row per country. The constructor
 * reads the locale first, because the locale decides both which JSON name field is loaded and how
 * the list is sorted. It then parses the JSON string passed in or, when that is null, a
 * Base64-encoded string resource. The adapter is also the Comparator used for the one-time sort:
 * pinyin order in a Chinese locale, plain string order otherwise.
 */
package com.melsavio.account.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsavio.account.R;
import com.melsavio.account.model.Country;
import com.melsavio.account.util.PinyinConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryAdapter extends BaseAdapter implements Comparator<Country> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Filled and sorted once by loadCountries. If parsing throws partway, it keeps the entries
     * added before the failure, unsorted.
     */
    private ArrayList<Country> countries;
    private String countryJson;
    /**
     * Set before loadCountries runs, because the name field and the sort order both depend on it.
     */
    private boolean chineseLocale;

    public CountryAdapter(Context context, String json) {
        this.context = context;
        this.chineseLocale = isChineseLocale();
        inflater = LayoutInflater.from(context);
        countryJson = json;
        loadCountries();
    }

    /**
     * Returns the list only on the call that builds it. A later call, or a call that throws,
     * returns null, and the constructor ignores the return value.
     */
    private List<Country> loadCountries() {
        if (countries == null) {
            try {
                countries = new ArrayList<>();
                // A null json argument falls back to the bundled resource.
                String jsonStr = countryJson == null ? readCountryJson(context) : countryJson;
                JSONArray jsonArray = new JSONArray(jsonStr);
                String countryName;
                String countryCode;
                String phoneCode;
                Country country;
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // Each entry needs country_name or country_en (chosen by locale), plus
                    // country_code and phone_code. A missing key throws and stops the loop.
                    countryName = chineseLocale ? jsonObject.getString("country_name") : jsonObject.getString("country_en");
                    countryCode = jsonObject.getString("country_code");
                    phoneCode = jsonObject.getString("phone_code");
                    country = new Country(countryName, countryCode, phoneCode);
                    countries.add(country);
                }
                Collections.sort(countries, this);
                return countries;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String readCountryJson(Context context) throws UnsupportedEncodingException {
        // The resource holds the JSON Base64-encoded. It is decoded and the bytes are read as
        // UTF-8.
        byte[] data = Base64.decode(context.getResources().getString(R.string.country_json), Base64.DEFAULT);
        String text = new String(data, "UTF-8");
        return text;
    }

    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes countries directly. getCount returns 0 when the list is null, so an AdapterView
        // asks for no items then.
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        // The row's TextView is stored as the view's tag, so a recycled row skips findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.country_adapter, null);
            textView = (TextView) view.findViewById(R.id.country_adapter_text);
            view.setTag(textView);
        } else {
            textView = (TextView) view.getTag();
        }
        Country country = (Country) getItem(i);
        textView.setText(country.countryName);
        return view;
    }

    @Override
    public int compare(Country country, Country t1) {
        if (chineseLocale) {
            // Names are ordered by the strings PinyinConverter returns for them, not by their
            // Chinese characters.
            String pinyin1 = PinyinConverter.getInstance().convert(country.countryName);
            String pinyin2 = PinyinConverter.getInstance().convert(t1.countryName);
            return pinyin1.compareTo(pinyin2);
        } else {
            // Otherwise it uses String.compareTo, which is case-sensitive and compares UTF-16 code
            // units.
            return country.countryName.compareTo(t1.countryName);
        }
    }

    private boolean isChineseLocale() {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        // Locale.getLanguage returns the bare language code, e.g. "zh" for both zh_CN and zh_TW,
        // so both match here.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
