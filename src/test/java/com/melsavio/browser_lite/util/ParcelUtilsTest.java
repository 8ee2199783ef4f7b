package com.melsavio.browser_lite.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.melsavio.browser_lite.webview.TabHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelUtilsTest {

    @Test
    public void aTabsBackListSurvivesTheSavedSession() {
        Bundle backList = new Bundle();
        backList.putString("url", "https://a.example/");
        TabHistory history = new TabHistory();

        history.setBackListBundle(backList);

        assertEquals("https://a.example/", history.getBackListBundle(RuntimeEnvironment.getApplication()).getString("url"));
    }
}
