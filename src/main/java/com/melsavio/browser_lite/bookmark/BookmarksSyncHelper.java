/*
 * Holds two bookmark trees and two ntp strings, one pair for pad and one for phone, and loads or
 * saves them together as one JSON object in a file. initFromFile reads the whole file, passes each
 * stored array string to BookmarkTree.initFromString and copies the ntp strings. saveToFile
 * serializes both trees with toJSString and writes them together with the ntp strings it is given.
 * Keys absent from the file leave current values in place, so calling clear first drops earlier
 * state.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

import com.melsavio.browser_lite.util.AppUtils;

public class BookmarksSyncHelper {
    public static final boolean DEBUG = false;
    public static final String TAG = "BookmarksSyncHelper";
    private String padNtp = "";
    private String phoneNtp = "";
    private BookmarkTree padTree = new BookmarkTree();
    private BookmarkTree phoneTree = new BookmarkTree();

    public BookmarkTree getPadTree()
    {
        return padTree;
    }

    public BookmarkTree getPhoneTree()
    {
        return phoneTree;
    }

    /**
     * Empties both trees by dropping their roots and resets the ntp strings to empty. The tree
     * objects themselves are kept.
     */
    public void clear()
    {
        padTree.clear();
        phoneTree.clear();
        padNtp = "";
        phoneNtp = "";
    }

    public String getPadNtp()
    {
        return padNtp;
    }

    public String getPhoneNtp()
    {
        return phoneNtp;
    }

    /**
     * The argument is a file path. A read error is reported and leaves state empty, so nothing is
     * loaded. Bytes are decoded with the platform default charset, which matches the getBytes call
     * in saveToFile.
     */
    public void initFromFile(final String url)
    {
        String state="";
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(url, "r");
            long size = raf.length();
            if (size > 0)
            {
                byte[] bytes = new byte[(int) size];
                raf.seek(0);
                raf.read(bytes);
                state = new String(bytes);
            }
        }
        catch (Exception e)
        {
            AppUtils.handleCaughtException(e);
        }
        finally
        {
            if(raf != null){
                try
                {
                    raf.close();
                }
                catch (Exception e){
                    AppUtils.handleCaughtException(e);
                }
            }
        }
        // Every key is optional. An empty tree string is skipped, so that tree keeps its current
        // content, and a parse failure partway through leaves the keys already read applied.
        if(!TextUtils.isEmpty(state)) {
            try {
                JSONObject jsonObject = new JSONObject(state);
                if(jsonObject.has("book_marks_for_pad")){
                    String marksForPad = jsonObject.getString("book_marks_for_pad");
                    if(!TextUtils.isEmpty(marksForPad)){
                        padTree.initFromString(marksForPad);
                    }
                }
                if(jsonObject.has("book_marks_for_phone")){
                    String marksForPhone = jsonObject.getString("book_marks_for_phone");
                    if(!TextUtils.isEmpty(marksForPhone)){
                        phoneTree.initFromString(marksForPhone);
                    }
                }
                if(jsonObject.has("ntp_for_pad")) {
                    padNtp = jsonObject.getString("ntp_for_pad");
                }
                if(jsonObject.has("ntp_for_phone")) {
                    phoneNtp = jsonObject.getString("ntp_for_phone");
                }

            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }
    }

    /**
     * Returns true once the bytes are written and false on an open or write error. Both tree keys
     * are always written, as "[]" for an empty tree, while an empty ntp argument leaves its key
     * out. The padNtp and phoneNtp fields are not used here.
     */
    public boolean saveToFile(String url,String ntp4pad,String ntp4phone)
    {
        String marksForPad = "";
        if (padTree != null)
        {
            marksForPad = padTree.toJSString();
        }
        String marksForPhone = "";
        if (phoneTree != null)
        {
            marksForPhone = phoneTree.toJSString();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_marks_for_pad",marksForPad);
            jsonObject.put("book_marks_for_phone",marksForPhone);
            if(!TextUtils.isEmpty(ntp4pad)){
                jsonObject.put("ntp_for_pad",ntp4pad);
            }
            if(!TextUtils.isEmpty(ntp4phone)){
                jsonObject.put("ntp_for_phone",ntp4phone);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        String state=jsonObject.toString();

        try
        {
            // The existing file is deleted first so the new content is not mixed with old bytes
            // past its length. Opening it in "rw" mode then creates a fresh file.
            File tf=new File(url);
            if(tf.exists()&&tf.isFile()){
                tf.delete();
            }
        } catch (Exception e){
            AppUtils.handleCaughtException(e);
        }
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(url, "rw");
            if (state.length() > 0)
            {
                byte[] bytes = state.getBytes();
                // Seeks to the current end of the file, which is the start when the delete above
                // succeeded.
                raf.seek(raf.length());
                raf.write(bytes);
            }
            return true;
        }
        catch (Exception e)
        {
            AppUtils.handleCaughtException(e);
        }
        finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            }
            catch (Exception e){
                AppUtils.handleCaughtException(e);
            }
        }
        return false;
    }

}
