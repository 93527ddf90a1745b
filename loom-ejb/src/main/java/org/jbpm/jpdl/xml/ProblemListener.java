/*
 * Receives the problems that a parser reports, such as JpdlParser's warnings and errors.
 */
package org.jbpm.jpdl.xml;

import java.io.Serializable;

public interface ProblemListener extends Serializable {

	void addProblem(Problem problem);
}
