package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree holding one object; adding a node that has a parent moves it. */
public class TreeNode {

    private final Object userObject;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(Object userObject) {
        this.userObject = userObject;
    }

    public void add(TreeNode child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Object getUserObject() {
        return userObject;
    }

    public TreeNode getFirstChild() {
        return children.get(0);
    }

    public TreeNode getLastChild() {
        return children.get(children.size() - 1);
    }
}
