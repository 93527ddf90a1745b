package org.jbpm.jpdl.par;

import java.io.Serializable;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * reads one aspect of a process archive into the process definition.
 */
public interface ProcessArchiveParser extends Serializable {

	/**
	 * Returns the definition to continue with, which the next parser receives.
	 */
	ProcessDefinition readFromArchive(JpdlProcessArchive processArchive, ProcessDefinition processDefinition);
}
