/*
 * Holds one constant array of four attribute resource ids.
 */
package com.obnomex.landeszeitung;

public final class R$styleable {
  public static final int[] attrs = { 2130968841, 2130969011, 2130969116, 2130969253 };
}
