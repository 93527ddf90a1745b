/*
 * Fetches a document's bytes by name and folder through SharepointTasks.getInstance(), passing any
 * exception on.
 */
package com.solsarel.dms;

import de.lanlevio.sharepoint.base.SharepointTasks;

public class SharepointHelper
{

	public static byte[] downloadDocument(String documentName, String folder) throws Exception
	{
		SharepointTasks spt = SharepointTasks.getInstance();
		return spt.downloadDocument(documentName, folder);
	}

}
