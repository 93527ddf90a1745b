/*
 * Holds one browser tree entry, with id, display name, type, icon file name, context menu,
 * description and a leaf flag, and is bound to XML through its getters. Entries are built either
 * from a BasicEntity or from explicit values. equals and compareTo both use the name joined with
 * the id, which is what orders and de-duplicates the TreeSet of children in TreeNode.
 */
package com.solsarel.util.tree;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.annotations.Label;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class Tree implements Comparable{
	/**
	 * Public action-name strings for callers; this class itself never reads them.
	 */
	public static final String strACTION_REMOVE = "remove";
	public static final String strACTION_ARCHIVE = "archive";
	public static final String strACTION_BLOCK = "block";
	public static final String strACTION_GET = "get";
	public static final String strACTION_CREATE = "create";
	public static final String strACTION_ADD = "add";
	public static final String strACTION_EDIT = "edit";
	public static final String strACTION_PROPERTIES = "properties";	
	public static final String strACTION_UPLOAD = "upload";
	public static final String strACTION_DOWNLOAD = "openDocument";
	public static final String strACTION_IMPORT = "import";
	public static final String strACTION_EXPORT = "export";
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	private String contextMenu; 
	private String description;
	private String image;
	private String type;
	/**
	 * Stays false until setLeaf is called; none of the constructors shown change it.
	 */
	private boolean leaf = false;
	
	public Tree() {}
		
	public Tree(BasicEntity entityGot) {
		this(entityGot, "");
	}	

	public Tree(BasicEntity entityGot, String strContextMenuGot) {
		this();
		if (entityGot != null) {
			setId(entityGot.getId());
			// The id is added to the display name; for example, tree node name "Report" and id 7
			// give "Report(7)". A null entity leaves every field unset.
			setName(entityGot.getTreeNodeName() +"("+ entityGot.getId() +")");
			setType(entityGot.getClass().getSimpleName());
			// The icon file name comes from the entity's simple class name plus ".png", and the
			// same simple name becomes the type.
			setImage(entityGot.getClass().getSimpleName() + ".png");
			setContextmenu(strContextMenuGot);
		}
	}
	
	/**
	 * Same field setup as the entity constructor, but the name is taken as given, with no id
	 * suffix.
	 */
	public Tree(String strNameGot, String strClassNameGot, Long idGot, String strContextMenuGot) {
		this();
		setId(idGot);
		setName(strNameGot);
		setType(strClassNameGot);		
		setImage(strClassNameGot + ".png");
		setContextmenu(strContextMenuGot);
	}
	
	/**
	 * @return the id
	 */
	@Label(de="ID", en="ID")
	public final Long getId() {
		return id;
	}

	/**
	 * @param idGot the id to set
	 */
	public final void setId(Long idGot) {
		this.id = idGot;
	}

	/**
	 * @return the name
	 */
	@Label(de="Name", en="Name")
	public final String getName() {
		return name;
	}

	/**
	 * @param nameGot the name to set
	 */
	public final void setName(String nameGot) {
		this.name = nameGot;
	}

	/**
	 * @return the image
	 */
	@Label(de="Symbol", en="Image")
	public final String getImage() {
		return image;
	}

	/**
	 * @param imageGot the image to set
	 */
	public final void setImage(String imageGot) {
		this.image = imageGot;
	}

	/**
	 * @return the description
	 */
	@Label(de="Beschreibung", en="Description")
	public final String getDescription() {
		return description;
	}

	/**
	 * @param descriptionGot the description to set
	 */
	public final void setDescription(String descriptionGot) {
		this.description = descriptionGot;
	}
	
	@Label(de="Type", en="Type")
	public final String getType() {
		return type;
	}

	public final void setType(String typeGot) {
		this.type = typeGot;
	}
	
	@Override
	public boolean equals(Object objGot){		
		// Any subclass counts, so a TreeLeaf and a TreeNode with the same name and id are equal.
		if (objGot != null && Tree.class.isAssignableFrom(objGot.getClass())){
			return (this.getName()+this.getId()).equals((((Tree)objGot).getName()+((Tree)objGot).getId()) );
			
		}else{
			return false;
		}
	}
	
	@Override
	public int compareTo(Object objGot){
		// A null or non-Tree argument always sorts this entry first.
		if ((objGot == null) || !Tree.class.isAssignableFrom(objGot.getClass())){
			return -1;
		}else{
			// Orders by the string of name followed by id; for example, name "A(1)" with id 1
			// gives "A(1)1", which sorts before "B(2)2".
			return (this.getName()+this.getId()).compareTo(((Tree)objGot).getName()+((Tree)objGot).getId());
		}
	}

	@Label(de="Kontext-Men\ufffd", en="Context menu")
	public String getContextmenu() {
		return contextMenu;
	}

	public void setContextmenu(String contextMenuGot) {
		this.contextMenu = contextMenuGot;
	}

	/**
	 * @return the leaf
	 */
	public boolean isLeaf() {
		return leaf;
	}

	/**
	 * @param leafGot the leaf to set
	 */
	public void setLeaf(boolean leafGot) {
		this.leaf = leafGot;
	}
}
