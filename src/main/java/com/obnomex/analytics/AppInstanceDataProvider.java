package com.obnomex.analytics;

/**
 * Marker interface with no members; it declares nothing an implementer must provide.
 */
public interface AppInstanceDataProvider
{
}
