/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.solsarel.costing;

public interface Billable {
}
