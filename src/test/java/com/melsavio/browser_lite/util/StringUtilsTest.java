package com.melsavio.browser_lite.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void downloadNamesAndTypesComeFromTheHeaderTheUrlAndTheExtension() {
        String url = "https://files.example/get?id=1";

        String name = StringUtils.fileName(url, "application/octet-stream", "attachment; filename=\"report.pdf\"");

        assertEquals("report.pdf", name);
        assertEquals("application/pdf", StringUtils.remapGenericMimeType("application/octet-stream", url, name));
        assertEquals("image/png", StringUtils.remapGenericMimeType("image/png", url, name));
        assertEquals("a.zip", StringUtils.fileName("https://files.example/dir/a.zip", null, null));
    }

    @Test
    public void sizesAreReadableAndAnUnknownSizeIsZero() {
        assertEquals("0 B", StringUtils.getHumanReadableSizeMore(-1));
        assertEquals("1.5 KB", StringUtils.getHumanReadableSizeMore(1536));
    }
}
