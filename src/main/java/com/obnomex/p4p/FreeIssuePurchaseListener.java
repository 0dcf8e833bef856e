/*
 * Declares no methods, so it serves only as a marker type.
 */
package com.obnomex.p4p;

public interface FreeIssuePurchaseListener
{
}
