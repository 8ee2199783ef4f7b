/*
 * Scans barcodes with the camera and loads the decoded text in the browser's current tab. The
 * camera runs only between onResume and onPause. A result that AutocompleteMatcher turns into a
 * URL is loaded directly; other text becomes a search with the default search engine. An empty
 * result restarts the preview after a pause.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.barcodescanner.ViewFinder;
import com.melsavio.browser_lite.barcodescanner.ViewFinderView;
import com.melsavio.browser_lite.barcodescanner.ZXingScannerView;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
	private ZXingScannerView scannerView;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		scannerView = new ZXingScannerView(this) {
			@Override
			protected ViewFinder createViewFinder(Context context) {
				return new ViewFinderView(context);
			}
		};
		frameLayout.addView(scannerView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The result handler is set again before the camera starts on every resume.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		String text = rawResult.getText();
		// Empty text keeps the screen open and resumes the preview after 2000 ms, so another code
		// can be read.
		if (TextUtils.isEmpty(text)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scannerView.resumeCameraPreview(ScannerActivity.this);
				}
			}, 2000);
		} else {
			// finish only marks the activity to close. The rest of this method still runs and
			// loads the URL.
			finish();
			String url = AutocompleteMatcher.smartUrlFilter(text);
			if (TextUtils.isEmpty(url)) {
				url = buildSearchUrl(text);
				if (!TextUtils.isEmpty(url)) {
					BrowserConsole.getInstance(this).loadUrlInCurrentTab(url);
				}
			} else {
				BrowserConsole.getInstance(this).loadUrlInCurrentTab(url);
			}
		}
	}

	/**
	 * Encodes the query in the engine's input encoding and puts it in place of the engine's
	 * search-terms placeholder. Example: with UTF-8, "a b" encodes to "a+b". An unsupported
	 * encoding is reported, and the placeholder is then replaced by an empty string.
	 */
	private String buildSearchUrl(String query) {
		String url;
		SearchEngine searchEngine = SearchEngineManager.getInstance().getDefaultSearchEngine();
		url = searchEngine.getSearchUrl();
		String encodeQuery;
		try {
			encodeQuery = URLEncoder.encode(query, searchEngine.getInputEncoding());
		} catch (UnsupportedEncodingException e) {
			encodeQuery = "";
			AppUtils.handleCaughtException(e);
		}
		url = url.replace(SearchEngineManager.getInstance().getSearchTerms(), encodeQuery);
		return url;
	}
}
