/*
 * Declares an empty utility class with no fields or methods.
 */
package com.solsarel.util;

public class CollectionHelper {
}
