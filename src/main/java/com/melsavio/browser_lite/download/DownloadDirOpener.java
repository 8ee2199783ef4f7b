/*
 * Opens the app's external Downloads folder in a file manager app. openDownloadsDir builds a view
 * intent for that folder and asks the package manager which activities can handle it. If one of
 * them maps to a preferred file manager through BrowserConstants, the intent is pinned to that
 * package and launched directly. Otherwise showFolderChooser lists every resolved activity in a
 * dialog through FileManagerAdapter, plus a top row that loads a page in the current tab. The
 * dialog field is shared between these steps so that only one chooser is open at a time.
 */
package com.melsavio.browser_lite.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserConstants;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.List;

public class DownloadDirOpener {

    private final Context context;
    /**
     * Non-null while a chooser dialog is showing; the dismiss listener resets it so a later call
     * can build a new one.
     */
    private Dialog dialog = null;

    public DownloadDirOpener(Context context) {
        this.context = context;
    }

    public void openDownloadsDir() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The data is a file URI for the app-specific downloads directory with the
        // "resource/folder" type, so the query below only returns activities that match that type.
        intent.setDataAndType(Uri.fromFile(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), "resource/folder");
        String preferredFileManager = "";
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> fileManagers = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        if(fileManagers != null && !fileManagers.isEmpty()) {
            // Walks the candidates in query order and stops at the first one for which
            // BrowserConstants.PKGNAME_FILEMANAGER returns a non-empty name; a candidate without
            // activityInfo is tested with an empty package name.
            for(ResolveInfo fileManager : fileManagers) {
                String pkgName = "";
                if(fileManager.activityInfo != null) {
                    pkgName = fileManager.activityInfo.packageName;
                }
                preferredFileManager = BrowserConstants.PKGNAME_FILEMANAGER(pkgName);
                if(!TextUtils.isEmpty(preferredFileManager)) {
                    break;
                }
            }
        }
        // With a preferred package, setPackage restricts the intent to it and no chooser is shown;
        // a failed launch is logged and reported by a short toast.
        if(!TextUtils.isEmpty(preferredFileManager)) {
            intent.setPackage(preferredFileManager);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
                Toast.makeText(context, R.string.error_open_folder, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when nothing matched, including a null or empty query result; the adapter
            // turns null into an empty list.
            showFolderChooser(fileManagers, intent);
        }
    }

    /**
     * Does nothing while a dialog is already open. The same intent object is reused and made
     * explicit by whichever row is tapped.
     */
    private void showFolderChooser(List<ResolveInfo> fileManagers, final Intent intent) {
        if(dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.downloads_dir_selector_layout, null);
            final TextView title = (TextView)layout.findViewById(R.id.dialog_title);
            title.setText(R.string.downloads_dir_open_selector_title);
            ListView listView = (ListView) layout.findViewById(R.id.list_view);
            FileManagerAdapter adapter = new FileManagerAdapter(fileManagers);
            adapter.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the ResolveInfo that getView bound last, so a row tagged with
                    // package p and activity a launches the component p/a.
                    ResolveInfo resolveInfo = (ResolveInfo)v.getTag();
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.handleCaughtException(e);
                        Toast.makeText(context, R.string.error_open_folder, Toast.LENGTH_SHORT).show();
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            listView.setHeaderDividersEnabled(false);
            // The row built by createFooterRow is added as a list header, so it sits above the
            // resolved apps; tapping it loads a page in the current browser tab instead of opening
            // the folder.
            listView.addHeaderView(adapter.createFooterRow(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab("http://www.downloads.example/download/FileManager");
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            }));
            listView.setAdapter(adapter);
            dialog.setContentView(layout);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The listener's parameter shadows the field, hence the qualified name.
                    DownloadDirOpener.this.dialog = null;
                }
            });
            dialog.show();
        }
    }

    /**
     * Binds the resolved activities to CommonListRow1 rows showing each app's icon and label.
     */
    private class FileManagerAdapter extends BaseAdapter {

        private final List<ResolveInfo> resolveInfos;
        private View.OnClickListener itemClickListener;

        FileManagerAdapter(List<ResolveInfo> fileManagers) {
            this.resolveInfos = fileManagers == null? new ArrayList<ResolveInfo>() : fileManagers;
        }

        void setItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo resolveInfo = resolveInfos.get(position);
            CommonListRow1 listRow1;
            // The shared click listener is attached only when a row is created; recycled rows keep
            // it, and the tag set below tells the listener which app the row now shows.
            if(convertView == null) {
                listRow1 = new CommonListRow1(context);
                listRow1.setOnClickListener(itemClickListener);
            } else {
                listRow1 = (CommonListRow1) convertView;
            }
            listRow1.getImageRight().setVisibility(View.GONE);
            listRow1.setImageLeft(resolveInfo.loadIcon(context.getPackageManager()));
            listRow1.setTitleText(resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
            listRow1.setDividerTopVisible(true);
            listRow1.setTag(resolveInfo);
            return listRow1;
        }

        /**
         * Builds a standalone row with a fixed icon, title and download status text; it is not in
         * the adapter's data, so getCount does not include it.
         */
        private CommonListRow1 createFooterRow(View.OnClickListener onClickListener) {
            CommonListRow1 listRow1 = new CommonListRow1(context);
            listRow1.setImageLeft(R.drawable.app_icon_filemanager);
            listRow1.setTitleText(R.string.app_name_filemanager);
            listRow1.setStatusText(R.string.string_download);
            listRow1.getImageRight().setVisibility(View.GONE);
            listRow1.setOnClickListener(onClickListener);
            listRow1.setDividerTopVisible(true);
            return listRow1;
        }
    }

}
