/*
 * Records one bookmark or folder edit as a change entry, and turns that entry into a flat JSON
 * string and back. Each entry holds the new parent, title and URL, the old values, a folder flag
 * and a modification time. toString writes each parent reference through refToJson, and
 * creatFromString reads it back through refFromJson, so the two must keep the same keys. A null
 * parent is written as an empty string and read back as null.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

import org.json.JSONObject;

import com.melsavio.browser_lite.util.AppUtils;

public class BookmarkChange
{

    /**
     * Change kinds are stored in mType and written under the "type" key. The numbers themselves
     * are saved, so changing them alters the meaning of entries already stored.
     */
    public static final int CHANGE_TYPE_ADD = 0;//新建的书签或目录
    public static final int CHANGE_TYPE_DELTE = 1;//删除的书签或目录
    public static final int CHANGE_TYPE_MOVE = 2;//移动的书签或目录位置
    public static final int CHANGE_TYPE_MODIFY_TITLE = 3;//修改的书签或目录的标题
    public static final int CHANGE_TYPE_MODIFY_URL = 4;//修改的书签的url

    public int mType;
    public long mModifyTime;
    public BookmarkId mParent;
    public String mTitle;
    public String mUrl;
    public BookmarkId mOldParent;
    public String mOldTitle;
    public String mOldUrl;
    public boolean mIsFolder;

    /**
     * This constructor leaves mOldParent null, so it suits changes that carry no earlier parent.
     * The other constructor takes the old parent explicitly.
     */
    public BookmarkChange(int type, BookmarkId parent, String title, String url,
                          String oldTitle,String oldUrl, boolean isFolder,long modify) {
        mType = type;
        mModifyTime = modify;
        mParent = parent;
        mTitle = title;
        mUrl = url;
        mOldParent = null;
        mOldUrl = oldUrl;
        mOldTitle = oldTitle;
        mIsFolder = isFolder;
    }
    public BookmarkChange(int type, BookmarkId parent, String title, String url,
                          BookmarkId oldParent,String oldTitle,String oldUrl,boolean isFolder,long modify) {
        mType = type;
        mModifyTime = modify;
        mParent = parent;
        mTitle = title;
        mUrl = url;
        mOldParent = oldParent;
        mOldUrl = oldUrl;
        mOldTitle = oldTitle;
        mIsFolder = isFolder;
    }

    /**
     * Encodes a parent reference as a small JSON object with keys "I" for the id and "T" for the
     * type. A null reference gives the empty string, which refFromJson maps back to null.
     */
    private static String refToJson(BookmarkId ref){
        if(ref==null){
            return "";
        }
        long id = ref.getId();
        int type = ref.getType();
        JSONObject object = new JSONObject();
        try {
            object.put("I",id);
            object.put("T",type);
        }catch (Exception e){
            AppUtils.handleCaughtException(e);
        }
        return object.toString();
    }

    /**
     * Returns null for an empty string, and also after reporting a parse failure, so a caller
     * cannot tell an absent parent from unreadable data.
     */
    private static BookmarkId refFromJson(String ref){
        if(TextUtils.isEmpty(ref)){
            return null;
        }
        try {
            JSONObject object = new JSONObject(ref);
            int id = object.getInt("I");
            int type = object.getInt("T");
            return new BookmarkId(id,type);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return null;
    }


    /**
     * Parent references are stored as JSON strings inside the outer object, not as nested objects,
     * which is why creatFromString reads them with getString before decoding them.
     */
    @Override
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type",mType);
            jsonObject.put("parent",refToJson(mParent));
            jsonObject.put("title",mTitle);
            jsonObject.put("url",mUrl);
            jsonObject.put("oparent",refToJson(mOldParent));
            jsonObject.put("otitle",mOldTitle);
            jsonObject.put("ourl",mOldUrl);
            jsonObject.put("modify",mModifyTime);
            jsonObject.put("isFolder",mIsFolder);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return jsonObject.toString();
    }

    /**
     * Returns null when data is not valid JSON or any required key is missing. Only "oparent" is
     * optional: its own try block catches the missing key, so such an entry still loads with a
     * null old parent.
     */
    public static BookmarkChange creatFromString(final String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            int type = jsonObject.getInt("type");
            BookmarkId parent = refFromJson(jsonObject.getString("parent"));
            String title = jsonObject.getString("title");
            String url = jsonObject.getString("url");
            BookmarkId oldParent = null;
            try {
                oldParent = refFromJson(jsonObject.getString("oparent"));
            }catch (Exception e){
                AppUtils.handleCaughtException(e);
            }
            String oldTitle = jsonObject.getString("otitle");
            String oldUrl = jsonObject.getString("ourl");
            long modify = jsonObject.getLong("modify");
            boolean isFolder = jsonObject.getBoolean("isFolder");
            return new BookmarkChange(type,parent,title,url,oldParent,oldTitle,oldUrl,isFolder,modify);
        }catch (Exception e){
            AppUtils.handleCaughtException(e);
        }
        return null;
    }
}
