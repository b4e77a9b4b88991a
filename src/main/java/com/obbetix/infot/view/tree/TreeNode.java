/*
 * Holds one tree item: its content, its children, a parent link set by addChild, and the expanded
 * and disabled flags that TreeAdapter reads when a row is clicked. The depth is worked out lazily
 * from the parent chain and then cached.
 */
package com.obbetix.infot.view.tree;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends ViewType> implements Cloneable {
    /** Node level, from 0 */
    private int level = -1;
    private boolean expanded;
    private TreeNode parent;
    private boolean disabled;
    /** Child nodes */
    private List<TreeNode> children;
    /** Node content */
    private T content;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copyNode();
    }

    public TreeNode(@NonNull T content) {
        this.content = content;
        children = new ArrayList<>();
    }

    /**
     * Roots are 0. Any other node takes its parent's level plus one on the first call and keeps
     * that value, so a grandchild of a root gets 2.
     */
    public int getLevel() {
        if (isRoot()) {
            level = 0;
        } else if (level == -1) {
            level = parent.getLevel() + 1;
        }
        return level;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    public T getContent() {
        return content;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * Re-adds through addChild so each new child gets this node as its parent.
     */
    public void replaceChildren(List<TreeNode> children){
        this.children.clear();
        for (TreeNode child : children)
            addChild(child);
    }

    public TreeNode addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
        child.parent = this;
        return this;
    }

    /**
     * Flips the flag and returns the new value.
     */
    public boolean toggleExpanded() {
        return expanded = !expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        return "TreeNode{" +
                "content=" + content +
                ", parent=" + (parent == null ? "null" : parent.getContent().toString()) +
                ", childList=" + (children == null ? "null" : children.toString()) +
                ", isExpand=" + expanded +
                '}';
    }

    /**
     * The copy shares the content object and keeps the expanded flag but has no parent or
     * children, so it starts as a root leaf.
     */
    protected TreeNode<T> copyNode() throws CloneNotSupportedException {
        TreeNode copy = new TreeNode<>(content);
        copy.expanded = expanded;
        return copy;
    }
}
