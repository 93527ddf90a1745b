/*
 * Empty serializable class with no fields or behaviour of its own.
 */
package org.jbpm.taskmgmt.exe;

import java.io.Serializable;

public class PooledActor implements Serializable {
}
