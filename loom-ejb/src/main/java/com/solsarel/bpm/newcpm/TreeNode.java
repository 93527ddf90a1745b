package com.solsarel.bpm.newcpm;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree of paths through a model: it holds one element, knows its parent and its
 * children. A marked node closes a loop (its element is already on the path above).
 */
public class TreeNode<T> {

	private final T data;
	private TreeNode<T> parent;
	private final List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();
	/**
	 * Stays false unless setMarked is called.
	 */
	private boolean marked;

	public TreeNode(T data) {
		this.data = data;
	}

	/**
	 * Adds a new child node holding the element and returns it.
	 */
	public TreeNode<T> addChild(T childData) {
		TreeNode<T> child = new TreeNode<T>(childData);
		// The parent link is the only way back up the tree; assembleSubmodel relies on it to
		// rebuild paths from leaves.
		child.parent = this;
		children.add(child);
		return child;
	}

	public T getData() {
		return data;
	}

	public TreeNode<T> getParent() {
		return parent;
	}

	public List<TreeNode<T>> getChildren() {
		return children;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
