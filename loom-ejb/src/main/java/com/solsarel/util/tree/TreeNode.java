/*
 * A tree entry that holds child entries in a TreeSet ordered by Tree.compareTo, together with a
 * separate child count and a meta flag. Children are added and removed through addChild and
 * removeChild. getTreeNodeByTypeAndId searches the children by type and id, descending recursively
 * into nested nodes. The copy constructor turns any Tree into a node, taking over the child set
 * when the source is itself a TreeNode.
 */
package com.solsarel.util.tree;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.annotations.Label;

import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Klasse zur Speicherung der Daten für das Browsen.<br>
 * <br> 
 * Enthält Childs.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class TreeNode extends Tree {

	/**
	 * A TreeSet sorted by name plus id, so adding a child whose name and id equal an existing
	 * child's leaves the set unchanged.
	 */
	private Set<Tree> childs;
	/**
	 * Not derived from childs; it holds whatever setChildCount stored, or null.
	 */
	private Long childCount;
	private boolean meta = false;
	
	private static final long serialVersionUID = 262520750877174188L;

	public TreeNode() {
		// for TreeSet childs!
		childs = new TreeSet<Tree>();
	}
	
	public TreeNode(Tree treeGot) {
		this();
		this.setId(treeGot.getId());
		this.setName(treeGot.getName());
		this.setType(treeGot.getType());
		this.setContextmenu(treeGot.getContextmenu());
		this.setDescription(treeGot.getDescription());
		this.setImage(treeGot.getImage());
		// Only an exact TreeNode passes this check, and its set is shared rather than copied, so
		// later changes to either node's children show in both.
		if (TreeNode.class.equals(treeGot.getClass())){
			this.setChilds(((TreeNode)treeGot).getChilds());
		}
	}

	public TreeNode(BasicEntity entityGot, String strContextMenuGot) {
		super(entityGot, strContextMenuGot);
		childs = new TreeSet<Tree>();
	}
	
	public TreeNode(BasicEntity entityGot) {
		this(entityGot, "");
	}

	public TreeNode(String strNameGot, String strClassNameGot, Long idGot, String strContextMenuGot) {
		super(strNameGot, strClassNameGot, idGot, strContextMenuGot);
		childs = new TreeSet<Tree>();
	}
	
	/**
	 * @return the childs
	 */
	@Label(de="Kindknoten", en="Children")
	public final Set<Tree> getChilds() {
		return childs;
	}

	/**
	 * @param childs
	 *            the childs to set
	 */
	public final void setChilds(Set<Tree> childs) {
		this.childs = childs;
	}
	
	/**
	 * @param treeGot
	 *            the child to add into list
	 */
	public final void addChild(Tree treeGot) {
		// Null children are ignored, and a duplicate by compareTo is dropped by the set.
		if (treeGot != null){
			this.childs.add(treeGot);
		}
	}
	
	/**
	 * @param treeGot
	 *            the child to remove from list
	 */
	public final void removeChild(Tree treeGot) {
		this.childs.remove(treeGot);
	}
	
	/**
	 * Returns the child whose type (ignoring case) and id match. A match at this level stops the
	 * loop, while a match found deeper does not, so a later match replaces it. Returns null when
	 * nothing matches.
	 */
	public final Tree getTreeNodeByTypeAndId(String strTypeGot, Long idGot){
		Tree treeReturn = null;
		for (Tree tree : this.getChilds()) {
			if (tree.getType().equalsIgnoreCase(strTypeGot) && (tree.getId().equals(idGot))){
				treeReturn = tree;
				break;
			}else if (TreeNode.class.equals(tree.getClass())){
				Tree treeReturnTemp = ((TreeNode)tree).getTreeNodeByTypeAndId(strTypeGot, idGot);
				if (treeReturnTemp != null){
					treeReturn = treeReturnTemp; 
				}
			}
		}
		return treeReturn;
	}

	public final Long getChildCount() {
		return childCount;
	}

	public final void setChildCount(Long childCountGot) {
		this.childCount = childCountGot;
	}

	/**
	 * @return the meta
	 */
	public boolean isMeta() {
		return this.meta;
	}

	/**
	 * @param metaGot boolean
	 */
	public void setMeta(boolean metaGot) {
		this.meta = metaGot;
	}
}
