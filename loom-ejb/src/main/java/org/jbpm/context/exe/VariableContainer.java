package org.jbpm.context.exe;

/**
 * an element that reaches the variables of its process instance.
 */
public interface VariableContainer {

	/**
	 * The context instance whose variables this element reads and writes.
	 */
	ContextInstance getContextInstance();
}
