package com.sydador.util;

/**
 * Holds the search field types (comparison operators) used in search criteria.
 */
public interface SaSearchFldType {

	/**
	 * The order of the constants is their ordinal; reordering changes any stored ordinals.
	 */
	enum Type {
		EQ, NE, LT, GT, LE, GE, LIKE, ISNULL, ISNOTNULL, IN, EXISTS, BETWEEN
	};
}
