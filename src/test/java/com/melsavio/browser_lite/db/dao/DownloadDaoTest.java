/*
 * Checks how DownloadDao stores, lists and deletes download rows, using DownloadInfo values from a
 * helper whose fields all follow from an id and a file name. Rows are read back through
 * getDownloadInfoList and flattened to strings, so one list comparison checks every field and the
 * order.
 */
package com.melsavio.browser_lite.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melsavio.browser_lite.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static DownloadInfo download(int id, String name) {
        DownloadInfo info = new DownloadInfo();
        info.setDownloadId(id);
        info.setUrl("https://files.example/" + name);
        info.setFileName(name);
        info.setFilePath("/downloads/" + name);
        // Sizes scale with the id: id 1 gives 2048 and id 2 gives 4096, as the expected strings
        // show.
        info.setTotalSize(2048L * id);
        info.setMediaType("application/zip");
        return info;
    }

    private List<String> stored() {
        List<String> rows = new ArrayList<String>();
        for (DownloadInfo info : DownloadDao.getDownloadInfoList(context)) {
            rows.add(info.getDownloadId() + " " + info.getFileName() + " " + info.getFilePath() + " "
                    + info.getTotalSize() + " " + info.getMediaType() + " " + info.getUrl());
        }
        return rows;
    }

    @Test
    public void downloadsAreStoredListedNewestFirstAndDeleted() {
        assertTrue(DownloadDao.insertDownLoadInfo(context, download(1, "a.zip")));
        assertTrue(DownloadDao.insertDownLoadInfo(context, download(2, "b.zip")));
        // Inserting id 1 again still returns true, but the listing keeps only the first a.zip row
        // for that id.
        assertTrue(DownloadDao.insertDownLoadInfo(context, download(1, "again.zip")));

        // Listed newest first: b.zip, inserted later, comes before a.zip.
        assertEquals(List.of(
                "2 b.zip /downloads/b.zip 4096 application/zip https://files.example/b.zip",
                "1 a.zip /downloads/a.zip 2048 application/zip https://files.example/a.zip"), stored());

        assertTrue(DownloadDao.deleteDownLoadInfo(context, 1));
        // Deleting by download id removes that row, so the existence check for id 1 is false.
        assertFalse(DownloadDao.isDownloadInfoExist(context, 1));
        DownloadDao.deleteAllDownLoadInfo(context);
        assertEquals(List.of(), stored());
    }

    @Test
    public void importedDownloadsAreStoredEachTime() {
        // Rows with the import id are not merged by id; two inserts with it give two rows.
        int id = DownloadDao.OLD_CHROME_PAD_DOWNLOAD_ID;
        DownloadDao.insertDownLoadInfo(context, download(id, "a.zip"));
        DownloadDao.insertDownLoadInfo(context, download(id, "b.zip"));

        assertEquals(2, DownloadDao.getDownloadInfoList(context).size());
    }
}
