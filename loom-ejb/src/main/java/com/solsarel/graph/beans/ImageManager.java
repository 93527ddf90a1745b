/*
 * Declares a local EJB interface that has no operations.
 */
package com.solsarel.graph.beans;

import javax.ejb.Local;

@Local
public interface ImageManager {
}
