/*
 * A Tree subtype without children, built only through Tree's constructors; because its class is
 * not exactly TreeNode, TreeNode's search never descends into it.
 */
package com.solsarel.util.tree;

import com.solsarel.base.BasicEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class TreeLeaf extends Tree {
	private static final long serialVersionUID = 8370606508601319645L;

	public TreeLeaf() {
		
	}

	/**
	 * @param entityGot
	 */
	public TreeLeaf(BasicEntity entityGot) {
		this(entityGot, "");
	}

	/**
	 * @param entityGot
	 * @param strContextMenuGot
	 */
	public TreeLeaf(BasicEntity entityGot, String strContextMenuGot) {
		super(entityGot, strContextMenuGot);
	}
}
