package com.solsarel.base;

import com.solsarel.base.entities.Folder;

/**
 * Composite interface, which can be used on a class which can be contained in a {@link com.solsarel.base.entities.Folder} object.
 * 
 */
public interface CompositeFolder {

	/**
	 * returning the parent folder of this composite folder item.
	 * 
	 * @return related parent folder
	 */
	Folder getParentFolder();
}
