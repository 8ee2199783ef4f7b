/*
 * Keeps a bookmark hierarchy in memory as linked nodes and stores it as a flat JSON array. Each
 * node holds a title, URL, folder flag, a random long id and its parent's id. addNode puts a node
 * under a parent but reuses a matching child instead of adding a duplicate, and nodes can be found
 * by id, by a path of folder titles, or by title or URL under a parent. toJSString writes nodes in
 * pre-order, so every parent comes before its children, and initFromString relies on that order to
 * relink each node to its parent by id, taking the first entry as the root.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melsavio.browser_lite.util.AppUtils;

/**
 * 数据说明：
 * "F" => isFolder
 * "T" => title
 * "U" => url
 * "I" => id
 * "P" => parentId
 *
 */

public class BookmarkTree
{

    /**
     * A single bookmark or folder. parentNode is the upward link used to build paths, while
     * parentId is the value saved under "P". A node that never gets a parent keeps -1, which is
     * how the root is recognised on reload.
     */
    public class TreeNode {
        private TreeNode parentNode;
        public boolean hasParent = true;
        public List<TreeNode> mChildren;
        public String mTitle;
        public String mUrl;
        public boolean isFolder;
        private long id = -1;
        private long parentId = -1;

        public TreeNode(String title,String url,boolean isFolder) {
            mTitle = title;
            mUrl = url;
            this.isFolder = isFolder;
            id = randomId();
        }

        /**
         * Used when loading saved data, so the stored id is kept. A value of -1 means no id was
         * saved, and a fresh random id is drawn instead.
         */
        public TreeNode(String title,String url,boolean isFolder,long id) {
            mTitle = title;
            mUrl = url;
            this.isFolder = isFolder;
            this.id = id==-1?randomId():id;
        }

        @Override
        public String toString(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("F", isFolder);
                jsonObject.put("T", mTitle);
                jsonObject.put("U", mUrl);
                jsonObject.put("I", id);
                jsonObject.put("P", parentId);
            } catch (JSONException e) {
                AppUtils.handleCaughtException(e);
            }
            return jsonObject.toString();
        }

        public long getId() {
            return id;
        }

        /**
         * Sets only the upward link and parentId; unlike attachChild, it does not add this node to
         * the parent's child list. A null parent throws.
         */
        public void setParent(TreeNode parent) {
            parentNode = parent;
            parentId = parentNode.getId();
        }

        /**
         * Creates the list on first use. The duplicate check uses equals, which TreeNode does not
         * override, so it only stops the same instance from being added twice.
         */
        public void addChild(TreeNode child) {
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            if (!mChildren.contains(child)) {
                mChildren.add(child);
            }
        }

        /**
         * Returns true only when the child was present and has been removed. The child's own
         * parent link and parentId are left unchanged.
         */
        public boolean removeChild(TreeNode child) {
            if (mChildren != null && mChildren.size() > 0) {
                if (mChildren.contains(child)) {
                    mChildren.remove(child);
                    return true;
                }
            }
            return false;
        }

        public String toDebugString(){
            return mTitle+" , "+mUrl+" , "+id+" , "+isFolder+" ,mParentId: "+parentId+" ,childcount: "+(mChildren==null?"0":mChildren.size());
        }

        /**
         * Lists the ancestors' titles from the root down, leaving out this node's own title. For a
         * node inside root, then Bar, then Sub, it gives [root, Bar, Sub], which is the form
         * findNodeByPath expects.
         */
        public List<String> getPath(){
            List<String> list = new ArrayList<>();
            collectPath(this,list);
            return list;
        }

        /**
         * Joins the titles with commas. While the joined string is still empty each title replaces
         * it, so leading empty titles leave no stray separators.
         */
        public String getPathString(){
            List<String> list = getPath();
            String name = "";
            for(String child : list){
                if(TextUtils.isEmpty(name)){
                    name = child;
                }else{
                    name = name+","+child;
                }
            }
            return name;
        }

        /**
         * Recurses up through parentNode and inserts each ancestor's title at the front, so the
         * list ends up ordered root first.
         */
        private void collectPath(TreeNode node,List<String> parent){
            if(node!=null&&node.parentNode!=null){
                parent.add(0,node.parentNode.mTitle);
                collectPath(node.parentNode,parent);
            }
        }
    }


    private TreeNode rootNode;

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void clear() {
        rootNode = null;
    }

    /**
     * Returns null for a link node. It can also return null for a folder that has never had a
     * child, because the child list is only created on first add.
     */
    public List<TreeNode> getChilds(TreeNode node){
        if(!node.isFolder){
            return null;
        }
        return node.mChildren;
    }

    /**
     * 初始化一颗空树的根节点
     * @param title
     * @param url
     * @param isFolder
     * @return
     */
    public TreeNode createRootNode(String title, String url, boolean isFolder){
        rootNode = new TreeNode(title,url,isFolder);
        return rootNode;
    }

    /**
     * @param title
     * @param url
     * @param isFolder
     * @param parentNode
     * 新增节点
     */
    public TreeNode addNode(String title, String url, boolean isFolder, TreeNode parentNode) {
        // A null parent gives null. If the parent already has a child that matchesNode accepts,
        // that child is returned and nothing is added, so adding the same folder title or link URL
        // twice yields a single node.
        if (parentNode == null) {
            return null;
        }
        if (parentNode.mChildren != null) {
            for(TreeNode child : parentNode.mChildren){
                if(matchesNode(child,title,url,isFolder))
                    return child;
            }
        }
        TreeNode node = new TreeNode(title, url, isFolder);
        attachChild(node,parentNode);
        return node;
    }
    /**
     * @param folderList 各级父节点的
     * @param title
     * @param url
     * @param isFolder
     * 通过指定路径,小标题，url，以及节点类型查找节点
     */
    public TreeNode findNodeByPath(List<String> folderList,String title,String url,boolean isFolder){
        // Resolves the parent folder from the path first, then looks for a matching child in it.
        // The result is null if either step fails.
        TreeNode node = findNodeByPath(folderList);
        return findNode(node,title,url,isFolder);
    }

    /**
     * The first entry is taken as the root's title without being checked, and the walk starts at
     * rootNode. Each later title is then matched against the current node's children:
     * ["root","Bar","Sub"] goes from the root to its child titled Bar, then to Bar's child titled
     * Sub. Any missing step makes the result null, and a one-entry list returns the root itself.
     */
    public TreeNode findNodeByPath(List<String> folderList){
        if(folderList==null||folderList.size()<=0){
            return null;
        }
        //最终查找到依赖节点即为父节点文件夹
        TreeNode treeNode = rootNode;
        if(folderList.size()>=1){
            for(int i=1;i<folderList.size();i++)
            {
                treeNode = findChildByTitle(treeNode,folderList.get(i));
            }
        }
        return treeNode;
    }

    /**
     * 查找指定父节点下是否有相同的（文件夹或者URL）节点
     *
     * @param parent
     * @param title
     * @param url
     * @return
     */
    public TreeNode findNode(TreeNode parent,String title,String url,boolean isFolder) {
        // Uses the same matching rule as addNode and returns the first match in child order, or
        // null.
        if (parent != null) {
            if (parent.mChildren != null) {
                for (TreeNode node : parent.mChildren) {
                    if (matchesNode(node, title, url, isFolder)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Compares titles exactly and returns the first match, so of two sibling folders with the same
     * title the earlier one is found.
     */
    private TreeNode findChildByTitle(TreeNode node,String title){
        if(node==null){
            return null;
        }
        if(node.mChildren!=null&&node.mChildren.size()>0){
            for(TreeNode treeNode:node.mChildren){
                if(treeNode.mTitle.equals(title))
                    return treeNode;
            }
        }
        return null;
    }

    /**
     * Folders match on title and links match on URL, and the kind must agree. A query with both
     * title and URL empty never matches, so empty entries are not merged into one node.
     */
    private boolean matchesNode(TreeNode node,String title,String url,boolean isFolder){
        if(node==null){
            return false;
        }
        if(TextUtils.isEmpty(title)&&TextUtils.isEmpty(url)){
            return false;
        }
        if(node.isFolder!=isFolder){
            return false;
        }

        if(isFolder){
            return !TextUtils.isEmpty(title)&&title.equals(node.mTitle);
        }else{
            return !TextUtils.isEmpty(url)&&url.equals(node.mUrl);
        }
    }



    /**
     * Links both ways: the child points to the parent and records its id, and the parent lists the
     * child. With a null parent it changes nothing and returns false.
     */
    private boolean attachChild(TreeNode child, TreeNode parent) {
        if (parent != null) {
            child.parentNode = parent;
            child.parentId = parent.getId();
            parent.addChild(child);
            return true;
        }
        return false;
    }

    /**
     * Searches depth-first from root, checking each child before descending into it. An id of -1,
     * the unset parentId of the root, returns null at once; for any other id, root must not be
     * null.
     */
    public TreeNode getNodeById(TreeNode root, long id) {
        if (id == -1) {
            return null;
        }
        TreeNode node = root;
        if (node.id == id) {
            return node;
        }
        if (node.isFolder) {
            if (node.mChildren != null && node.mChildren.size() > 0) {
                for (TreeNode mChild : node.mChildren) {
                    if (mChild.id == id) {
                        return mChild;
                    }
                    if (mChild.isFolder) {
                        if (mChild.mChildren != null) {
                            TreeNode child = getNodeById(mChild, id);
                            if (child != null) {
                                return child;
                            }
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Appends each node's JSON as a string element and then recurses into its children in list
     * order, which gives pre-order output.
     */
    private void writeNodesJson(JSONArray jsonArray, TreeNode node){
        if (node == null){
            return;
        }
        jsonArray.put(node.toString());
        if(node.mChildren!=null&&node.mChildren.size()>0){
            for(TreeNode child : node.mChildren){
                writeNodesJson(jsonArray,child);
            }
        }
    }

    /**
     * Gives "[]" for an empty tree, and the empty string only if serialization throws.
     */
    public String toJSString() {
        String result = "";
        try {
            //写入根节点
            JSONArray jsonArray = new JSONArray();
            writeNodesJson(jsonArray,rootNode);
            result = jsonArray.toString();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return result;
    }

    /**
     * Parses entries in array order, linking each one to an already loaded parent through its
     * parentId. rootNode is set from the first entry, even when that entry fails to parse. An
     * entry whose parent is not found stays unlinked and is lost, since only the root reference is
     * kept. Empty data leaves the tree unchanged.
     */
    public void initFromString(String data){
        if (TextUtils.isEmpty(data)){
            return;
        }
        try {
            JSONArray nodesArray = new JSONArray(data);
            int size = nodesArray.length();
            for(int i=0;i<size;i++){
                TreeNode node = parseNode(nodesArray.getString(i));
                if(i==0){
                    rootNode = node;
                }
            }
        } catch (JSONException e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Returns null for an empty or malformed entry. The parent lookup starts at rootNode, so the
     * root must be set before its children are parsed. The root entry's own parentId of -1 makes
     * that lookup return null.
     */
    private TreeNode parseNode(final String data){
        if(TextUtils.isEmpty(data)){
            return null;
        }
        try {
            JSONObject object = new JSONObject(data);
            boolean isFolder = object.getBoolean("F");
            String title = object.getString("T");
            String url = object.getString("U");
            long id = object.getLong("I");
            long parentId = object.getLong("P");
            TreeNode parent = getNodeById(rootNode,parentId);
            TreeNode node = new TreeNode(title,url,isFolder,id);
            if(parent!=null){
                node.parentNode = parent;
                node.parentId = (parent.getId());
                parent.addChild(node);
            }
            return node;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return null;
    }


    /**
     * Seeds a new generator from the nanosecond clock on every call and returns its first long.
     */
    private static long randomId() {
        long seed = System.nanoTime();
        Random generator = new Random(seed);
        return generator.nextLong();
    }

    /**
     * Visits every node in pre-order and builds each one's comma-joined ancestor path.
     */
    public void dumpTree(){
        debugNode(rootNode);
    }

    private void debugNode(TreeNode node){
        if(node!=null){
            logNodePath(node);
            if(node.mChildren!=null&&node.mChildren.size()>0){
                for(TreeNode child :node.mChildren){
                    debugNode(child);
                }
            }
        }

    }
    private void logNodePath(TreeNode treeNode){
        if(treeNode!=null){
            List<String> parents = treeNode.getPath();
            String path = "";
            for(String child :parents){
                if(TextUtils.isEmpty(path)){
                    path = child;
                }else{
                    path = path+","+child;
                }
            }
        }
    }
}
