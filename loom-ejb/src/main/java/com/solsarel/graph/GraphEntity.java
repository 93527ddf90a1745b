package com.solsarel.graph;

/**
 * Empty marker interface.
 */
public interface GraphEntity {
}
