/*
 * Reads an HTML bookmark export, where H3 elements name folders, A elements carry links and DL
 * lists hold each folder's contents, and copies it into the bookmark store. The constructor shows
 * a spinner and starts an AsyncTask whose background step cleans each file line and hands it to an
 * XML pull parser one line at a time. A stack of open folders, with the sentinel root kept at its
 * bottom, decides which folder each parsed item joins. When the task finishes, the UI thread
 * either reports an empty result or writes the tree: in merge mode straight under the mobile
 * folder after deleting other top-level entries, otherwise into a new numbered import folder. The
 * tree, stack and current folder are never reset, so each instance runs one import.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class BookmarkImporter {

    /**
     * Sizes in bytes, held as doubles; importFile skips any file larger than 5 * ONE_MB =
     * 5,242,880 bytes.
     */
    public final static double ONE_KB = 1024;
    public final static double ONE_MB = ONE_KB * 1024;
    private Context context;
    private BookmarkManager bookmarkManager;
    /**
     * Folders whose DL list is open; the top is where new items are attached. Popping the root
     * always pushes it straight back, so once pushed the root stays at the bottom.
     */
    private Stack<ImportNode> nodeStack = new Stack<>();
    /**
     * Last H3 folder parsed, kept across lines and across calls to parseStream; a following DL
     * line pushes it so the items after it become its children.
     */
    private ImportNode currentFolder;
    private BookmarkTree tree = new BookmarkTree();
    private String filePath;
    /**
     * When true, writeBookmarks replaces the mobile folder's top-level entries instead of creating
     * a numbered import folder.
     */
    private boolean merge;

    private ProgressDialog progressDialog = null;
    private ImportConfirmListener confirmListener;
    /**
     * Called after a successful write, on the UI thread, since writeBookmarks runs from
     * onPostExecute.
     */
    public interface ImportConfirmListener {
        void onConfirm();
    }

    /**
     * Work starts at once: the spinner is shown and the background import begins before the
     * constructor returns.
     */
    public BookmarkImporter(Context context, String filePath, boolean mergeFolders, ImportConfirmListener listener) {
        this.context = context;
        this.bookmarkManager = BookmarkManager.getInstance(context);
        this.filePath = filePath;
        this.merge = mergeFolders;
        this.confirmListener = listener;
        showProgress();
        startImport();
    }

    private void showProgress(){
        if(progressDialog == null){
            progressDialog  =  new ProgressDialog( context, R.style.progress_dialog );
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.import_bookmark_progress_content));
        }
        progressDialog.show();
    }

    private void dismissProgress(){
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }

    /**
     * One parsed item, either a folder from an H3 with children or a link from an A with its HREF;
     * mParent and mChildren link it into the BookmarkTree.
     */
    private class ImportNode {
        public String mTitle;
        public String mUrl;
        public ImportNode mParent;
        public List<ImportNode> mChildren = new ArrayList<>();
        public boolean mIsFolder = false;
        public ImportNode(String title, String url) {
            mTitle = title;
            mUrl = url;
        }

        @Override
        public String toString() {
            return "parent: " + (mParent == null ? "" : mParent.mTitle) + " : title: " + mTitle + " ,url: " + mUrl  + " , " + mIsFolder;
        }

        /**
         * Ignores null; otherwise marks this node a folder, appends the child in document order
         * and sets the child's back-link.
         */
        public void addChild(ImportNode child) {
            if (child == null) {
                return;
            }

            mIsFolder = true;
            mChildren.add(child);
            child.mParent = this;
        }

        public void logAll() {
            if (mIsFolder) {
                for (ImportNode child : mChildren) {
                    if (child.mIsFolder) {
                        child.logAll();
                    }
                }
            }
        }
    }

    private class BookmarkTree {

        /**
         * Sentinel whose title and url pair is what isRootNode checks; its children become the
         * top-level entries that writeBookmarks writes.
         */
        private ImportNode root = new ImportNode("ROOT", "EMPTY");

        public BookmarkTree() {
            root.mIsFolder = true;
        }

        public ImportNode getRoot() {
            return root;
        }

        public void logAll() {
            for (ImportNode tmp : root.mChildren) {
                if (tmp.mIsFolder ) {
                    tmp.logAll();
                }
            }
        }

        /**
         * Recognises the root by its title and url values, not by reference.
         */
        public boolean isRootNode(ImportNode node) {
            return TextUtils.equals("ROOT", node.mTitle ) && TextUtils.equals( "EMPTY", node.mUrl );
        }

        /**
         * True when nothing was attached to the root, for example a file over the size limit, an
         * unreadable file or one with no H3 or A lines.
         */
        public boolean isEmpty(){
            if(root == null){
                return true;
            }
            return root.mChildren == null || root.mChildren.size() <= 0;
        }
    }

    private void startImport(){
        // doInBackground runs importFile off the UI thread; onPostExecute then runs on the UI
        // thread after it ends, so the tree is complete before it is checked and written. The
        // result string is always empty and the decision rests only on the tree.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                return importInBackground((String[]) objects);
            }

            protected String importInBackground(String... args) {
                importFile(filePath);
                return "";
            }

            @Override
            protected void onPostExecute(Object result) {
                onImportFinished((String) result);
            }

            protected void onImportFinished(String result) {
                if ( tree.isEmpty() ) {
                    Toast.makeText( context, R.string.import_error, Toast.LENGTH_SHORT ).show();
                } else {
                    writeBookmarks();
                }
                dismissProgress();
            }
        }.execute(new String[]{""});
    }

    /**
     * Returns early for oversized files, then treats each line as a separate document: closing DL
     * lines pop the stack here, and every other line goes to parseStream, which shares the stack
     * and current folder.
     */
    private void importFile(String filePath) {
        File file = new File(filePath);

        try {
            // File.length is 0 for a missing file, so such a file passes this check and fails at
            // the FileInputStream below, leaving the tree empty.
            long fileSize =  file.length();
            if (fileSize > 5 * ONE_MB) {
                Log.d("BookmarksImportImpl", "return for the file too big: " + fileSize );
                return;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line;

            while ((line = reader.readLine()) != null) {

                // DT, p and FOLDED are removed so the remaining line is a single element the XML
                // parser can read; for example <DT><H3 FOLDED>News</H3> becomes <H3 >News</H3>.
                line = line.replaceAll("<DT>", "");
                line = line.replaceAll("FOLDED", "");
                line = line.replaceAll("<p>", "");
                // A bare ampersand is not legal in XML and would make the pull parser throw, so
                // every '&' that does not already start an XML entity is escaped before the line
                // is parsed.
                line = line.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");

                // A line that held only the stripped markers is skipped.
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                // A closing list ends the current folder and is handled here rather than parsed,
                // since a lone end tag is not a well-formed document. If the popped node is the
                // root it is pushed back, so the outermost </DL> leaves the root in place.
                if (line.trim().contains("</DL>")) {

                    if (!nodeStack.empty()) {
                        ImportNode node = nodeStack.pop();
                        if (tree.isRootNode(node)) {
                            nodeStack.push(tree.getRoot());
                        }
                    }

                    continue;
                }

                // Each line is encoded as UTF-8 and parsed as its own small document; the reader
                // above decodes the file with the platform default charset.
                parseStream(new ByteArrayInputStream(line.getBytes("UTF-8")));

            }
        } catch (Exception e) {
            // A read failure ends the loop; nodes attached so far are kept and still written.
            AppUtils.handleCaughtException(e);

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                AppUtils.handleCaughtException(e);
            }
        }

        tree.logAll();
    }


    /**
     * Parses one cleaned line. Any exception, such as the parser reaching the end of an unclosed
     * <DL> line, only ends this line; stack pushes and attached nodes made before it stay.
     */
    private void parseStream(final InputStream html) {
        XmlPullParser parser = Xml.newPullParser();

        try
        {
            parser.setInput(html, "UTF-8");
            int eventType = parser.getEventType();

            ImportNode tmpNode;

            // Seeds the stack with the root on first use, so the first items attach to the root.
            if (nodeStack.empty()) {
                nodeStack.push(tree.getRoot());
            }

            loop:
            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break loop;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        int attributeCount = parser.getAttributeCount();

                        // The outermost DL arrives while currentFolder is still null, so nothing
                        // is pushed and top-level items go to the root; later DL lines push the
                        // last H3 seen.
                        if ("DL".equals(name)) { // DL is the start of children list
                            if (nodeStack.empty()) {
                                nodeStack.push(tree.getRoot());
                            } else {
                                if (currentFolder != null) {
                                    nodeStack.push(currentFolder);
                                }
                            }

                        } else {

                            String url = "";
                            String title = "";

                            for (int i = 0; i < attributeCount; i++) {

                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if ("HREF".equals(attributeName)) {
                                    url = attributeValue;
                                }
                            }

                            try {
                                // nextText returns the element's text, e.g. News for <H3
                                // >News</H3>, and leaves the parser on its END_TAG, so the later
                                // next() moves past it and the END_TAG case does not pop for it.
                                title = parser.nextText();

                                boolean isFolder = "H3".equals(name); // H3 is folder
                                // Only H3 folders and A links become nodes; header elements
                                // such as TITLE and H1 are skipped.
                                if (!isFolder && !"A".equals(name)) {
                                    // Leaves the switch, not the loop; parsing goes on with the
                                    // next event.
                                    break;
                                }
                                tmpNode = new ImportNode(title, url);

                                if (isFolder) {
                                    tmpNode.mIsFolder = true;
                                    // A folder becomes currentFolder before it is attached, so a
                                    // DL on a following line nests its items under it.
                                    currentFolder = tmpNode;
                                }

                                if (nodeStack.empty()) {
                                    nodeStack.push(tree.getRoot());
                                }

                                // The open folder on top of the stack becomes the parent; the
                                // stack itself is not changed here.
                                ImportNode parent = nodeStack.peek();

                                if (parent != null) {
                                    parent.addChild(tmpNode);
                                }


                            } catch (Exception e) {
                                AppUtils.handleCaughtException(e);
                            }

                        }

                        break;

                    // Reached only for end tags that nextText did not consume; pops like a </DL>
                    // line, again keeping the root.
                    case XmlPullParser.END_TAG:
                        parser.getName();

                        if (!nodeStack.empty()) {
                            ImportNode node = nodeStack.pop();
                            if (tree.isRootNode(node)) {
                                nodeStack.push(tree.getRoot());
                            }
                        }

                        break;

                    case XmlPullParser.TEXT:

                        break;
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            AppUtils.handleCaughtException(e);

        }
    }

    /*
        写入书签
     */
    private void writeBookmarks() {
        if ( tree.isEmpty() ) {
            Toast.makeText( context, R.string.import_error, Toast.LENGTH_SHORT ).show();
            return;
        }

        if(bookmarkManager == null){
            return;
        }


        BookmarkId mobileFolderId = bookmarkManager.getMobileFolderId();

        List<BookmarkId> topLevelFolderIDs = bookmarkManager.getChildIDs(mobileFolderId, true, true);

        // Merge mode writes the root's children straight under the mobile folder after
        // clearDefaultFolders has deleted its other top-level entries; no numbered import folder
        // is created.
        if (merge) {
            clearDefaultFolders();
            for (ImportNode tmp : tree.getRoot().mChildren) {
                insertNode(mobileFolderId, tmp);
            }

            try {

                Toast.makeText( context, R.string.import_successed, Toast.LENGTH_SHORT ).show();

                if ( confirmListener != null ) {
                    confirmListener.onConfirm();
                }

            } catch ( Exception e) {
                AppUtils.handleCaughtException( e );
            }

            return;
        }

        // Finds the highest number among existing import folders: titles bookmarks_imported-0 and
        // bookmarks_imported-3 give max 3, so the new folder is bookmarks_imported-4; with none,
        // max stays -1 and the name ends in 0. A suffix that is not an integer throws and that
        // folder is skipped.
        int max = -1;
        for (BookmarkId folderId : topLevelFolderIDs) {
            BookmarkNode folder = bookmarkManager.getBookmarkById(folderId);
            if (folder.isFolder() && bookmarkManager.isImportedRootFolder(folderId)) {
                String title = folder.getTitle().substring("bookmarks_imported-".length());
                try {
                    int index = Integer.valueOf(title);

                    if (index > max) {
                        max = index;
                    }
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
            }
        }

        // The new folder and all insertions into it happen between these two calls.
        bookmarkManager.beginExtensiveChanges();

        // Position topLevelFolderIDs.size() places the new folder after the existing top-level
        // entries.
        BookmarkId newFolderId = bookmarkManager.addFolder(mobileFolderId, topLevelFolderIDs.size(), "bookmarks_imported-" + (max + 1));

        for (ImportNode tmp : tree.getRoot().mChildren) {
            insertNode(newFolderId, tmp);
        }

        bookmarkManager.endExtensiveChanges();

        try {
            Toast.makeText( context, R.string.import_successed, Toast.LENGTH_SHORT ).show();

            if ( confirmListener != null ) {
                confirmListener.onConfirm();
            }

        } catch ( Exception e) {
            AppUtils.handleCaughtException( e );
        }
    }

    //移除原有的标签
    private void clearDefaultFolders() {
        // Deletes every top-level entry of the mobile folder except ones titled
        // bookmarks_from_phone or bookmarks_from_pad; an id whose node cannot be found is deleted
        // as well.
        BookmarkId mobileFolderId = bookmarkManager.getMobileFolderId();

        List<BookmarkId> topLevelFolderIDs = bookmarkManager.getChildIDs(mobileFolderId, true, true);
        List<BookmarkId> toBeDeletedIds = new ArrayList<BookmarkId>();
        for (BookmarkId id : topLevelFolderIDs) {
            com.melsavio.browser_lite.bookmark.BookmarkNode node = bookmarkManager.getBookmarkById(id);
            if (node == null || !isDefaultFolder(node.getTitle())) {
                toBeDeletedIds.add(id);
            }
        }

        removeBookmarks(toBeDeletedIds);
    }


    private boolean isDefaultFolder(String title) {
        if ("bookmarks_from_phone".equals(title) ||
                "bookmarks_from_pad".equals(title)) {
            return true;
        }

        return false;
    }


    private void removeBookmarks(List<BookmarkId> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        bookmarkManager.deleteBookmarks(ids);
    }

    /**
     * Copies one node and, for folders, its whole subtree depth-first. The parent's child count is
     * read again on each call, so each item is appended after its siblings and file order is kept;
     * a new folder with two links gets them at positions 0 and 1.
     */
    private void insertNode(BookmarkId parent, ImportNode myNode) {
        if (myNode == null) {
            return;
        }

        List<BookmarkId> topLevelFolderIDs = bookmarkManager.getChildIDs(parent, true, true);

        String title = myNode.mTitle;
        String url = myNode.mUrl;

        boolean isFolder = myNode.mIsFolder;

        if (isFolder) {
            BookmarkId folderId = bookmarkManager.addFolder(parent, topLevelFolderIDs.size(), title);

            // Children are added only when the folder id is non-null, so a folder that could not
            // be created drops its subtree.
            if (folderId != null) {

                if (myNode.mChildren != null && myNode.mChildren.size() > 0) {
                    for (ImportNode tmp : myNode.mChildren) {
                        insertNode(folderId, tmp);
                    }
                }
            }

        } else {
            // Links use the HREF value read by parseStream, which is an empty string when the A
            // element had none.
            bookmarkManager.addBookmark(parent, topLevelFolderIDs.size(), title, url);
        }

    }

}
