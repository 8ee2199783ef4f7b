/*
 * Shows a table of shortcut keys read from string-array resources, with a notice below whose
 * underlined parts open LicenseTermsActivity. The orientation at creation picks the layout mode.
 * Portrait fills one list from the full array; landscape splits the entries over two lists from
 * separate arrays, with a divider between them. Each entry is parsed into a ShortcutItem and drawn
 * by ShortcutAdapter. Any key release, or the confirm button, closes the screen.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;

import java.util.ArrayList;
import java.util.List;

public class MyShotcutKeyMappingActivity extends Activity { 
	
	private View divider;
	private ListView leftList = null; 
	private ListView rightList = null;
	private ShortcutAdapter leftAdapter; 
	private ShortcutAdapter rightAdapter; 
	private int layoutMode = 0;//0默认，1横屏双列
	private List<ShortcutItem> leftItems = new ArrayList<>();
	private List<ShortcutItem> rightItems  = new ArrayList<>();
	
	/**
	 * One table row. leftText and rightText are the two columns, both filled in parseShortcuts.
	 */
	private class ShortcutItem {
		String leftText;
		String rightText;
	}
	
    @Override 
    protected void onCreate(Bundle icicle) { 
                super.onCreate(icicle); 
      		  requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.shotcutkey_mapping_view); 
                View btn = findViewById(R.id.i_know);
                leftList = (ListView) findViewById(R.id.list_left); 
                rightList = (ListView) findViewById(R.id.list_right); 
                divider = findViewById(R.id.base_line3);
                
                if (btn != null) {
                    btn.setFocusable(true);
                    // Giving the button focus first puts key navigation on it as soon as the
                    // screen opens.
                    btn.requestFocus();
                    btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();							
						}
					});
                }
                
                // Orientation is read only here. The layout mode is fixed for this activity
                // instance.
                int orientation = getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                	layoutMode = 1 ;
                }else{
                	layoutMode = 0 ;
                }
                initLists();
                initNoticeText();
    } 

	/**
	 * Underlines in the HTML string mark the clickable parts. Their ranges are read from the
	 * parsed text, and every span is cleared from a copy. Each range then gets a LicenseSpan with
	 * its index plus a fixed text color. The first underline (index 0) opens the terms page; the
	 * rest open the license page.
	 */
	private void initNoticeText() {
		Spannable s = (Spannable)Html.fromHtml(getString(R.string.notice_for_user));
		UnderlineSpan[] underlineSpans = s.getSpans(0, s.length(), UnderlineSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(s);
		style.clearSpans();
		int spansSize = underlineSpans.length;
		for (int i = 0; i < spansSize; i++) {
			UnderlineSpan span = underlineSpans[i];
			// Positions come from s because style's spans were cleared. Both hold the same
			// characters, so the offsets match.
			style.setSpan(new LicenseSpan(i), s.getSpanStart(span), s.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(0xFF989898), s.getSpanStart(span), s.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		TextView textView = (TextView) findViewById(R.id.notice_for_user);
		textView.setText(style);
		// LinkMovementMethod routes taps on the text to the ClickableSpans. Without it,
		// LicenseSpan.onClick is never called.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		finish();
		return true;
	}

	private void initLists() {
		String[] allshotcutlist = getResources().getStringArray(R.array.shotcut_full_list);
		String[] shotcutlist_l = getResources().getStringArray(R.array.shotcut_l_list);
		String[] shotcutlist_r = getResources().getStringArray(R.array.shotcut_r_list);
		// Mode 0 puts the full array in the left list and hides the right list and the divider.
		// Mode 1 shows both lists, each with its own array.
		if(layoutMode == 0){
			rightList.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			leftItems = parseShortcuts(allshotcutlist);
			leftAdapter = new ShortcutAdapter(this, 0, leftItems);
			leftList.setAdapter(leftAdapter);
		}else{
			rightList.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			leftItems = parseShortcuts(shotcutlist_l);
			leftAdapter = new ShortcutAdapter(this, 0, leftItems);
			leftList.setAdapter(leftAdapter);
			rightItems = parseShortcuts(shotcutlist_r);
			rightAdapter = new ShortcutAdapter(this, 0, rightItems);
			rightList.setAdapter(rightAdapter);
		}
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 

            } 
        }); 
        
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 

            } 
        }); 
	}

	/**
	 * Keeps only entries of the form key##value with exactly two non-empty parts, in array order.
	 * The first part goes to rightText and the second to leftText. Example: "A##B" gives rightText
	 * A and leftText B. "A##" splits to one part because trailing empty strings are dropped, and
	 * "A##B##C" gives three parts, so both are skipped. A null or empty array yields an empty
	 * list.
	 */
	private List<ShortcutItem> parseShortcuts(String[] shotcutlist) {
		List<ShortcutItem> items = new ArrayList<>();
		if(shotcutlist != null && shotcutlist.length > 0){
			for (String string : shotcutlist) {
				if(string.contains("##")){
					String[] lists = string.split("##");
					if(lists.length == 2){
						String key = lists[0];
						String value = lists[1];
						if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
							ShortcutItem item = new  ShortcutItem();
							item.rightText = key;
							item.leftText = value;
							items.add(item);
						}
					}
				}
			}
		}
		return items;
	}
    
	private class ShortcutAdapter extends ArrayAdapter<ShortcutItem>{
		private Context context;

		public ShortcutAdapter(Context context, int textViewResourceId,
				List<ShortcutItem> objects) {
			// Resource id 0 is never used for inflation, because getView is overridden and builds
			// its own rows.
			super(context, textViewResourceId, objects);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShortcutItem item = getItem(position);
			ViewHolder vH = null ;
			// A recycled row without a holder tag is inflated fresh. Otherwise, the holder saved
			// on the row gives its two text views without another lookup.
			if(convertView == null || convertView.getTag() == null){
				convertView = View.inflate(context, R.layout.shotcutkey_map_list_item, null);
				vH = new ViewHolder();
				vH.mLefttext = (TextView) convertView.findViewById(android.support.v4.R.id.left);
				vH.mRightText = (TextView) convertView.findViewById(android.support.v4.R.id.right);
				convertView.setTag(vH);
			}else{
				vH = (ViewHolder) convertView.getTag();
			}
			vH.mLefttext.setText(item.leftText);
			vH.mRightText.setText(item.rightText);
			return convertView;
		}

		private class ViewHolder {
			public TextView mRightText;
			public TextView mLefttext;
		}
		
		
	}

	private class LicenseSpan extends ClickableSpan {
		/**
		 * Position of the underline in the notice. Only 0 asks LicenseTermsActivity for the terms
		 * layout.
		 */
		int index;

		public LicenseSpan(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(MyShotcutKeyMappingActivity.this, LicenseTermsActivity.class);
			intent.putExtra(LicenseTermsActivity.KEY_LICENSE_TERMS, index == 0);
			startActivity(intent);
		}
	}

	
    
    
    
}
