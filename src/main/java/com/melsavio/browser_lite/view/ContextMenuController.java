/*
 * Builds and handles the long-press popup menu for a web view. showMenu picks menu entries from
 * the hit-test type, tags the menu with the web view and hit result, and places it in window
 * coordinates. When an entry is chosen, onPopItemSelected acts directly on the hit result's extra:
 * dialing, mail, maps, image download, tabs or clipboard. For link entries it instead asks the web
 * view for the focused node's href through requestNodeHref. That reply arrives later as a message
 * on the controller's own handler, and handleMessage then opens or copies the returned URL.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.PermissionManager;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BrowserUtils;
import com.melsavio.ui.toast.ToastUtils;
import com.melsavio.browser_lite.webview.CZWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ContextMenuController implements Handler.Callback,
        PopMenu.ItemSelectListener {

    private Context context;
    private BrowserConsole console;
    private CZWebView webView;
    /**
     * Handler built with this controller as its callback on the creating thread's looper, so
     * messages handed to the web view in requestNodeHref come back to handleMessage.
     */
    private Handler handler;

    public ContextMenuController(CZWebView webView) {
        context = webView.getContext();
        console = BrowserConsole.getInstance(context);
        this.webView = webView;
        handler = new Handler(this);
    }

    public void showMenu(int x, int y, HitTestResult result) {
        int type = result.getType();
        String extra = result.getExtra();

        PopMenu menu = new PopMenu(context);
        menu.setOnItemSelectListener(this);
        // The tag carries the web view and the hit result to onPopItemSelected, which reads them
        // back from index 0 and index 1.
        menu.setTag(new Object[]{webView, result});

        // Each branch adds entries whose integer ids are matched in onPopItemSelected. One id can
        // act differently per type: 6881291 copies the raw extra for a geo hit but requests the
        // link href for anchor types. Hit types not listed add no entries.
        if (type == WebView.HitTestResult.PHONE_TYPE) {
            // phone number
            menu.addPopItem(R.string.contextmenu_dial_phone_number, 6881281);
            menu.addPopItem(R.string.contextmenu_add_contact, 6881282);
            menu.addPopItem(R.string.contextmenu_copy, 6881294);
        } else if (type == WebView.HitTestResult.EMAIL_TYPE) {
            // email
            menu.addPopItem(R.string.contextmenu_send_mail, 6881283);
            menu.addPopItem(R.string.contextmenu_copy, 6881293);
        } else if (type == WebView.HitTestResult.GEO_TYPE) {
            // geo
            menu.addPopItem(R.string.contextmenu_map, 6881284);
            menu.addPopItem(R.string.contextmenu_copy, 6881291);
        } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
            // image
            menu.addPopItem(R.string.contextmenu_download_image, 6881285);
            menu.addPopItem(R.string.contextmenu_view_image_in_new_tab, 6881287);
            menu.addPopItem(R.string.contextmenu_copy_image_link, 6881288);
        } else if(type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
            //下载 查看， 复制
            menu.addPopItem(R.string.contextmenu_download_image, 6881285);
            menu.addPopItem(R.string.contextmenu_view_image_in_new_tab, 6881287);
            menu.addPopItem(R.string.contextmenu_copy_image_link, 6881288);
            // An image inside a link gets both the image entries and the link entries.
            menu.addPopItem(R.string.contextmenu_openlink_newwindow, 6881290);
            menu.addPopItem(R.string.contextmenu_copylink, 6881291);
        }else if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE){
            menu.addPopItem(R.string.contextmenu_openlink_newwindow, 6881290);
            menu.addPopItem(R.string.contextmenu_copylink, 6881291);
        }else if(type == WebView.HitTestResult.UNKNOWN_TYPE){
            // A press on no recognised element offers page-level entries instead of element
            // actions.
            menu.addPopItem(R.string.string_update, 6881300);
            menu.addPopItem(R.string.bookmarks_add_right_pannel, 6881299);

        }

        // the xy is the relative pos to webview, so we need to offset to get
        // the related pos to the activity.

        View container = webView;
        // Only y is shifted. Example: with the web view's top at window y 120 and a press at y 50,
        // the popup opens at y 170, while x is used unchanged.
        int[] location = new int[2];
        container.getLocationInWindow(location);
        y += location[1];

        Rect valid = new Rect();
        container.getDrawingRect(valid);
        valid.offset(0, location[1]);

        menu.showAtLocation(container, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public void onPopItemSelected(int itemId, Object extra) {
        // Unpacks the tag set in showMenu; the hit result is read again from the web view only
        // when the stored one is null.
        Object[] extraObj = (Object[]) extra;
        CZWebView webView = ((CZWebView)extraObj[0]);
        HitTestResult mhHitResult = (HitTestResult) extraObj[1];
        if(mhHitResult == null){
            mhHitResult = webView.getHitTestResult();
        }
        int type = mhHitResult.getType();
        // Holds the hit result's extra, which is the phone number, e-mail address, place text or
        // image URL depending on the hit type.
        String imgUrl = mhHitResult.getExtra();

        if (itemId == 6881281) {
            Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + imgUrl));
            context.startActivity(dial);
        } else if (itemId == 6881282) {
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            // The number is URL-decoded before it fills the contact form, so an encoded value such
            // as %2B1 becomes +1.
            i.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(imgUrl));
            i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            context.startActivity(i);
        } else if (itemId == 6881283) {
            Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + imgUrl));
            context.startActivity(send);
        } else if (itemId == 6881284) {
            String address = "";
            try {
                // Example: the place text "1 Main St" becomes "1+Main+St". If encoding throws, the
                // query stays empty and the map intent is still started.
                address = URLEncoder.encode(imgUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AppUtils.handleCaughtException(e);
            }

            Intent showMap = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + address));
            context.startActivity(showMap);
        } else if (itemId == 6881285) {
            // storage permission is needed to save the image; otherwise queue the download
             PermissionManager pm = PermissionManager.getInstance();
            // context must be a MelsaVioActivity, or this cast throws.
            if (pm.hasPermission((MelsaVioActivity) context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                DownloadTaskManager.getInstance().requestDownload(imgUrl);
            }else{
                // Without the permission nothing is downloaded here; the image URL is stored in
                // the permission manager as pending download info.
                PermissionManager.DownloadInfo2 downloadInfo = new PermissionManager.DownloadInfo2();
                downloadInfo.type = 2;
                downloadInfo.url = imgUrl;
                pm.setWaitDownloadInfo(downloadInfo);
            }
           
        } else if (itemId == 6881286) {
             console.loadUrlInCurrentTab(imgUrl);
        } else if (itemId == 6881287) {
             console.loadUrlInNewTab(imgUrl, true,true);
        } else if (itemId == 6881288) {
            BrowserUtils.copyTextToClipboard(context, imgUrl);
            ToastUtils.showToast(context,R.string.contextmenu_toast_url_copyed) ;
        } else if (itemId == 6881290) {
            //查看链接 获取    新标签页   查看
            if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                // Link targets are fetched from the page asynchronously; for any other hit type
                // this entry does nothing.
                requestNodeHref(webView,6881290);
            }
            
        }else if(itemId==6881294){
            requestNodeHref(webView, 6881294);
        }else if(itemId==6881293){
            requestNodeHref(webView, 6881293);
        }else if(itemId==6881291){
            // For anchors the href is requested from the page, while for other types such as geo
            // the raw extra is copied at once.
            if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                requestNodeHref(webView,6881291);
            }else{
                BrowserUtils.copyTextToClipboard(context, imgUrl);
                ToastUtils.showToast(context,R.string.contextmenu_toast_url_copyed) ;
            }
            
        }else if(itemId == 6881300){
            console.refresh();       
        }else if(itemId == 6881299){
            //添加收藏
            console.handleToolBarAction(65798151, null);
        }
        
        
    }
    /** 
     * 构造网页触发事件的Message 
     * @param view 
     */  
    private void requestNodeHref(CZWebView view , int popMenuId){  
        // The map only travels as the message's obj; handleMessage reads the answer from the
        // message's data bundle instead.
        HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();  
        hrefMap.put("webview", view);  
        // the result comes back to handleMessage with what == 102 and arg1 == popMenuId
        Message message = handler.obtainMessage(102, popMenuId , 0, hrefMap);  
        view.requestFocusNodeHref(message);  
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            case 102 :
                Bundle data = msg.getData();
                // WebView fills the bundle with the focused node's url, title and src keys before
                // sending the message back.
                String url = (String)data.get("url");
                String title = (String)data.get("title");
                String src =(String) data.get("src");  //获取imgae src
                
                // An image without a link has no url, so its src is used instead. If both are
                // empty, the message is consumed with no action.
                if(TextUtils.isEmpty(url)){
                     url = src;
                }
                
                if (TextUtils.isEmpty(url)) {
                    return true ;
                }
                
                // arg1 is the menu id that was passed to requestNodeHref, and it decides between
                // opening a new tab and copying.
                if(msg.arg1==6881290){
                    console.loadUrlInNewTab(url);
                }else if(msg.arg1 ==6881294 || msg.arg1 == 6881293 || msg.arg1 == 6881291){
                    BrowserUtils.copyTextToClipboard(context, url);
                    ToastUtils.showToast(context,R.string.contextmenu_toast_url_copyed) ;
                }
                break ;
                default:
                     // Only what 102 is ever obtained from this handler, so any other message is
                     // treated as a programming error.
                     throw new RuntimeException("Should not post any other messages to this handler ");
        }
        return true;
    }

}
