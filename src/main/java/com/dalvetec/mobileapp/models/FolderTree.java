/*
 * Builds an in-memory tree of sync folders from the native directory dump for one directory id.
 * Each entry under "out.sync_ids" becomes a node keyed by sync_id and is linked to its parent by
 * sync_pid. The node whose parent is absent from the dump becomes the root. From the root the
 * class computes level lists in reverse, so that every folder follows all its descendants. Lookups
 * go through the shared id map.
 */
package com.dalvetec.mobileapp.models;

import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderTree {
    /**
     * Every node keyed by its sync_id, filled in the constructor.
     */
    public Map<Long, Node> tree;
    /**
     * The node whose sync_pid matches no key in tree; if several match none, the last one visited
     * in the map's iteration order is kept.
     */
    public Node root;
    /**
     * Node count, set when the root is found.
     */
    public int treeSize;
    /**
     * One list of sync ids per tree level, deepest level first; it stays null if parsing fails
     * before buildDeleteOrder runs.
     */
    private ArrayList<ArrayList<Long>> deleteOrder;
    private String TAG = getClass().getSimpleName();
    /**
     * True when any node has one of the three share bits set.
     */
    public Boolean containsShare = false;

    public class Node {
        private long syncID;
        private long syncPID;
        private int syncType;  // 4 = hidden share, 8 = stapp, 16 = stshare
        private Node parentNode;
        private ArrayList<Node> child;
        private boolean isShare;

        /**
         * Each test checks one bit of syncType; synctype 12, for example, sets the hidden-share
         * (4) and stapp (8) bits but not stshare (16).
         */
        boolean isHideShareSet() {
            return (syncType & 0x4) == 0x4;
        }

        boolean isStAppSet() {
            return (syncType & 0x8) == 0x8;
        }

        boolean isStShareSet() {
            return (syncType & 0x10) == 0x10;
        }

        private Node(long syncID, long syncPID, int syncType) {
            this.child = new ArrayList<>();
            this.syncID = syncID;
            this.syncPID = syncPID;
            this.syncType = syncType;
            // Computed once from syncType; the node is a share if any of the three bits is set.
            this.isShare = isStShareSet() || isHideShareSet() || isStAppSet();
        }

        private void addChild(Node node) {
            this.child.add(node);
        }

        private void setParentNode(Node parentNode) {
            this.parentNode = parentNode;
        }

        public long getSyncID() {
            return this.syncID;
        }

        public long getSyncPID() {
            return this.syncPID;
        }

        public Node getParentNode() {
            return this.parentNode;
        }

        public boolean isShare() { return this.isShare; }

        public ArrayList<Node> getChild() {
            return this.child;
        }
    }


    /**
     * Creates every node first and links them in a second pass, since a parent may appear after
     * its child in the dump. A JSONException anywhere stops construction, leaving whatever was
     * built so far.
     */
    public FolderTree(long dirID) {
        this.tree = new HashMap<>();
        JSONObject dumpdirJSON;
        try {
            dumpdirJSON = NativeApi.dumpdir(dirID, "1");
            Log.d(TAG, dumpdirJSON.toString());

            JSONObject dumpdirOut = dumpdirJSON.getJSONObject("out");

            JSONObject syncIDs = dumpdirOut.getJSONObject("sync_ids");
            Iterator<String> keysIter = syncIDs.keys();
            while (keysIter.hasNext()) {
                String syncID = keysIter.next();
                JSONObject item = syncIDs.getJSONObject(syncID);

                long curSyncPID = item.getLong("sync_pid");
                long curSyncID = item.getLong("sync_id");
                int synctype = item.getInt("synctype");

                Node curSyncNode = new Node(curSyncID, curSyncPID, synctype);
                tree.put(curSyncID, curSyncNode);
            }

            Node curNode;
            for(Node mapNode: tree.values()) {
                curNode = mapNode;

                if (curNode.isShare) {
                    containsShare = true;
                }

                // A node whose parent id is not in the dump is treated as the root of this
                // subtree.
                if (tree.containsKey(curNode.syncPID)) {
                    curNode.setParentNode(tree.get(curNode.syncPID));
                    curNode.getParentNode().addChild(curNode);
                } else {
                    root = curNode;
                    Log.d(TAG, "Node has no parent, Root.");
                    treeSize = tree.values().size();
                }
            }

            // Runs only after linking, since it walks the child lists from the root.
            buildDeleteOrder();

        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
    }

    /**
     * Returns null when the id is not in the tree.
     */
    public Node getNode(long syncID) {
        if (tree.containsKey(syncID)) {
            return tree.get(syncID);
        } else {
            return null;
        }
    }
    public ArrayList<ArrayList<Long>> getDeleteOrder() {
        return deleteOrder;
    }

    public Boolean hasNode(long syncID){
        return tree.containsKey(syncID);
    }

    /**
     * Root A with children B and C, and D under B, gives levels [A], [B, C], [D]; reversing yields
     * [D], [B, C], [A].
     */
    private void buildDeleteOrder() {
        ArrayList<Long> curList = new ArrayList<>();
        curList.add(root.getSyncID());
        ArrayList<ArrayList<Long>> deleteOrder = new ArrayList<>();
        deleteOrder.add(curList);

        deleteOrder = buildDeleteOrderHelper(curList, deleteOrder);

        Collections.reverse(deleteOrder);

        this.deleteOrder = deleteOrder;

    }

    /**
     * Collects the children of every id in parentList into one list, appends it when non-empty and
     * recurses on it. The first empty level ends the recursion, so its depth equals the tree
     * height. Within a level, ids follow each parent's child-list order.
     */
    private ArrayList<ArrayList<Long>> buildDeleteOrderHelper(ArrayList<Long> parentList,
                                                              ArrayList<ArrayList<Long>> deleteOrder) {
        if (parentList.size() == 0) {
            return deleteOrder;
        } else {
            Node curNode;
            ArrayList<Long> childList = new ArrayList<>();
            for (long syncID : parentList) {
                curNode = tree.get(syncID);

                for (Node child : curNode.getChild()) {

                    childList.add(child.getSyncID());
                }

            }

            if (childList.size() > 0) {
                deleteOrder.add(childList);
            }


            return buildDeleteOrderHelper(childList, deleteOrder);
        }
    }
}
