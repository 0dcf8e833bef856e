/*
 * Declares an empty listener type with no methods to implement.
 */
package com.obnomex.landeszeitung.xmlfeatures;

public interface CreateNewThemeMonitorListener {
}
