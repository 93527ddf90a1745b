/*
 * Copies the elements of a wildcard-typed collection or sorted set into a new collection typed T
 * through unchecked casts, which are not checked at copy time, so a wrong element type only fails
 * later when it is read as T. castSortedSet builds a TreeSet, so the elements must be mutually
 * comparable. getGenericClass returns the runtime class of the first element, or null for a null
 * or empty collection or a null first element.
 */
package com.solsarel.util.miscs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class GenericHelper<T> {

		public Collection<T> castCollection(Collection<?> colGot){
			Collection<T> col = new ArrayList<T>();
			for (@SuppressWarnings("unchecked") Iterator it = colGot.iterator(); it.hasNext();) {
				col.add((T) it.next());
			}
			return col;
		}

		public SortedSet<T> castSortedSet(SortedSet<?> colGot){
			SortedSet<T> col = new TreeSet<T>();
			for (@SuppressWarnings("unchecked") Iterator it = colGot.iterator(); it.hasNext();) {
				col.add((T) it.next());
			}
			return col;
		}

		@SuppressWarnings("unchecked")
		public static Class getGenericClass(Collection colGot){
			Class classGeneric = null;
			if (colGot != null && !colGot.isEmpty()){
				Object o = colGot.iterator().next();
				if (o != null){
					classGeneric = o.getClass();
				}
			}
			return classGeneric;
		}

}
