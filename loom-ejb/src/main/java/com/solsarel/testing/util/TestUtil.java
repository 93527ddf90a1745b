/*
 * Returns true or false with about equal chance, using Math.random().
 */
package com.solsarel.testing.util;

public class TestUtil
{
	public static boolean getRandomBoolean() {
	   return Math.random() < 0.5;
	}
}
