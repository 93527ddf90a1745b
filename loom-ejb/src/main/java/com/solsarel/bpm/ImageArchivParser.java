/*
 * Process archive parser that stores an image entry's bytes and name on the process definition.
 */
package com.solsarel.bpm;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.jpdl.par.ProcessArchiveParser;

public class ImageArchivParser implements ProcessArchiveParser {

	private static final long serialVersionUID = -1876775063960707225L;

	@Override
	public ProcessDefinition readFromArchive(final JpdlProcessArchive processArchiveGot,
			final ProcessDefinition processDefinitionGot) {

		for (String strFileName : processArchiveGot.getEntries().keySet()) {
			// Matches names ending in ".png" or ".jpg". The check is case-sensitive, so "FLOW.PNG"
			// is skipped.
			if (strFileName.endsWith(".png") || strFileName.endsWith(".jpg") || strFileName.endsWith(".png")) {
				byte[] bytes = processArchiveGot.getEntry(strFileName);

				// Each match overwrites the previous one, so with several images the last one
				// iterated is kept.
				processDefinitionGot.setImage(bytes);
				processDefinitionGot.setImageName(strFileName);
			}
		}
		return processDefinitionGot;
	}

}
