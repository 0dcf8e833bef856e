/*
 * Holds three public constant arrays of integer attribute identifiers; the arrays are shared, so a
 * caller writing an element changes it for every reader.
 */
package com.obnomex.p4plib;

public final class R$styleable {

	public static final int[] attributeIdsA = new int[]{2130969145, 2130969146, 2130969147, 2130969148, 2130969149,
			2130969150, 2130969151};
	public static final int[] attributeIdsB = new int[]{2130969223};
	public static final int[] attributeIdsC = new int[]{16842752, 16842970, 2130968683, 2130968808, 2130968809,
			2130968810, 2130969056, 2130969057, 2130969214};

}
