/*
 * Lets the user browse a storage path as an expandable tree and pick a file, whose full path is
 * returned to the caller. The path arrives in the "storage_path" extra; the root level is listed
 * in onCreate and handed to a TreeAdapter with file and directory binders. Directories are listed
 * lazily: each one starts with a single placeholder child taken from its first entry, and the real
 * listing replaces it when the node is first clicked. Choosing a file sets RESULT_OK with
 * "video_path" and finishes. If a node's path no longer exists, a toast is shown and the screen
 * closes with no result.
 */
package com.obbetix.infot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;

import com.obbetix.common.util.ClickUtils;
import com.obbetix.common.util.StoragePathHelper;
import com.obbetix.infot.R;
import com.obbetix.infot.common.BaseActivity;
import com.obbetix.infot.view.tree.TreeAdapter;
import com.obbetix.infot.view.tree.TreeNode;
import com.obbetix.infot.view.tree.NodeBinder;
import com.obbetix.infot.view.tree.adapter.DirAdapter;
import com.obbetix.infot.view.tree.adapter.FileAdapter;
import com.obbetix.infot.view.tree.model.DirItem;
import com.obbetix.infot.view.tree.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 类介绍：SDCard文件列表
 *
 */
public class SDCardFileListActivity extends BaseActivity {

    /**
     * Created in bindViews and shared with the listener in setAdapterListener. It stays null when
     * the path extra is empty.
     */
    private TreeAdapter adapter;
    /**
     * The root-level node list. loadFiles appends to it, and the adapter is built on this same
     * list.
     */
    private List<TreeNode> fileItems;

    public static void start(Activity activity, String sdcardDir) {
        Intent starter = new Intent(activity, SDCardFileListActivity.class);
        starter.putExtra("storage_path", sdcardDir);
        // The caller receives the outcome in onActivityResult under request code 1001.
        activity.startActivityForResult(starter, 1001);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sdcard_file_list);

        String sdcardDir = getIntent().getStringExtra("storage_path");
        // With an empty path nothing is listed and no views or listeners are bound, so the screen
        // shows only the message.
        if (TextUtils.isEmpty(sdcardDir)) {
            showMessage("路径有误，请检查后重试！");
        } else {
            fileItems = new ArrayList<>();
            loadFiles(new File(sdcardDir), null);

            bindViews();
            setAdapterListener();
        }
    }

    private void bindViews() {
        RecyclerView mRvSDCardFile = findViewById(R.id.rv_sdcard_file);
        mRvSDCardFile.setLayoutManager(new LinearLayoutManager(this));
        mRvSDCardFile.requestFocus();

        //bind Node and adapter
        adapter = new TreeAdapter(fileItems, Arrays.<NodeBinder<?>>asList(
                new FileAdapter(),
                new DirAdapter()
        ));

        mRvSDCardFile.setAdapter(adapter);
    }

    private void setAdapterListener() {
        adapter.setListener(new TreeAdapter.OnNodeListener() {
            @Override
            public boolean onNodeClick(TreeNode node, RecyclerView.ViewHolder viewHolder) {
                // Checked first on every click, so a removed USB drive or deleted folder closes
                // the screen instead of opening a stale entry.
                if (!fileExists(node)) {
                    ClickUtils.showToast(getContext(), "U盘不存在或读取有误，请检查后再试...");
                    finish();
                } else if (!node.isLeaf()) {
                    // Only a collapsed directory is loaded. Clicking an expanded one does nothing
                    // in this listener, and false is returned either way.
                    if (!node.isExpanded()) {
                        DirItem dirItem = (DirItem) node.getContent();
                        // The placeholder child is replaced with the full listing just before the
                        // arrow turns. If the folder has become empty, the placeholder stays.
                        loadFiles(new File(dirItem.getPath()), node);

                        onExpandChanged(!node.isExpanded(), viewHolder);//展开或收缩
                    }
                } else {
                    Object content = node.getContent();
                    if (content instanceof FileItem) {
                        FileItem fileItem = (FileItem) content;

                        // The launching intent is reused as the result, so the caller gets back
                        // "storage_path" together with "video_path".
                        Intent intent = getIntent();
                        intent.putExtra("video_path", fileItem.getPath());//文件的全路径
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                return false;
            }

            @Override
            public void onExpandChanged(boolean isExpanded, RecyclerView.ViewHolder viewHolder) {
                DirAdapter.DirViewHolder dirViewHolder = (DirAdapter.DirViewHolder) viewHolder;
                ImageView arrow = dirViewHolder.getArrow();
                // rotationBy is relative: +90 degrees on expand and -90 on collapse, so repeated
                // toggles return the arrow to where it started.
                int rotate = isExpanded ? 90 : -90;
                arrow.animate().rotationBy(rotate).start();
            }
        });
    }

    /**
     * A null parent adds the nodes at the root level. Otherwise they replace that directory's
     * children. A missing path or an empty listing leaves the tree unchanged.
     */
    private void loadFiles(File file, TreeNode parent) {
        if (file.exists()) {
            List<TreeNode> nodes = listFileItems(file);
            if (nodes != null) {
                if (parent == null) {
                    fileItems.addAll(nodes);
                } else {
                    parent.replaceChildren(nodes);
                }
            }
        }
    }

    /**
     * 列出目录下的节点，目录为空或不存在时返回null
     */
    private List<TreeNode> listFileItems(File file) {
        List<TreeNode> nodes = null;

        if (file.exists()) {
            List<TreeNode> found = new ArrayList<>();
            // StoragePathHelper.listBrowsableFiles decides which entries appear. The order it
            // returns is the order of the nodes.
            List<File> items = StoragePathHelper.listBrowsableFiles(file);

            if (items != null && items.size() != 0) {
                for (int i = 0; i < items.size(); i++) {
                    File node = items.get(i);

                    // Example: for a folder A holding B/ and x.mp4, A becomes a DirItem node with
                    // one child, DirItem B. When A is clicked, that child is replaced by nodes for
                    // B and x.mp4.
                    if (node.isDirectory()) {//目录
                        TreeNode treeNode = new TreeNode<>(new DirItem(node.getName(), node.getAbsolutePath()));
                        List<File> sonFiles = StoragePathHelper.listBrowsableFiles(node);

                        // A directory with no browsable entries gets no child node. Reading only
                        // entry 0 costs one extra directory listing per folder, instead of walking
                        // the whole subtree.
                        if (sonFiles != null && sonFiles.size() > 0) {
                            //只按第一个子项添加一个子节点
                            File sonFile = sonFiles.get(0);
                            if (sonFile.isDirectory()) {//目录
                                treeNode.addChild(new TreeNode(new DirItem(sonFile.getName(), sonFile.getAbsolutePath())));
                            } else {
                                treeNode.addChild(new TreeNode(new FileItem(sonFile.getName(), sonFile.getAbsolutePath())));
                            }
                        }
                        found.add(treeNode);
                    } else {//文件
                        found.add(new TreeNode(new FileItem(node.getName(), node.getAbsolutePath())));
                    }
                }
                nodes = found;
            }
        }
        return nodes;
    }

    /**
     * Resolves the path from whichever item type the node holds. Any other content, or an empty
     * path, counts as missing.
     */
    private boolean fileExists(TreeNode node) {
        String filePath = null;
        Object content = node.getContent();
        if (content instanceof FileItem) {
            filePath = ((FileItem) content).getPath();
        } else if (content instanceof DirItem) {
            filePath = ((DirItem) content).getPath();
        }
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

}
