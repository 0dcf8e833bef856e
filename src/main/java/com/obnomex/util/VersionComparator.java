/*
 * Compares dotted version strings by their first three numeric parts. The result is reversed from
 * the usual comparator order: -1 when the left version is newer, 1 when the right one is, and 0
 * when equal. Sorting with it therefore puts the newest version first.
 */
package com.obnomex.util;

public class VersionComparator {

	public static int compare(String leftVersion, String rightVersion) {

		Version left = parse(leftVersion);

		Version right = parse(rightVersion);

		// Missing parts count as 0, so "2.1" equals "2.1.0".
		if ((left.major == right.major) && (left.minor == right.minor) && (left.patch == right.patch)) {
			
			return 0;
		}
		else if ((left.major > right.major) || ((left.major == right.major) && (left.minor > right.minor))
				|| ((left.major == right.major) && (left.minor == right.minor) && (left.patch > right.patch))) {
			// Parts compare as numbers, major first, then minor, then patch, so "1.10" against
			// "1.9" returns -1.
			return -1;
		}
		else if ((left.major < right.major) || ((left.major == right.major) && (left.minor < right.minor))
				|| ((left.major == right.major) && (left.minor == right.minor) && (left.patch < right.patch))) {
			return 1;
		}

		return 0;
	}

	public static Version parse(String versionString) {

		Version v = new Version();

		// The dot is escaped because split takes a regex.
		String[] splitVersion = versionString.split("\\.");

		// A string of only dots, such as ".", splits into no parts and gives 0.0.0. Parts after
		// the third are ignored, and a non-numeric part such as "1.x" throws NumberFormatException
		// to the caller.
		if (splitVersion.length > 0) {
			for (int i = 0; i < splitVersion.length; i++) {
				if (i == 0) {
					try {
						v.major = Integer.parseInt(splitVersion[i]);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						v.major = 0;
					}
				} else if (i == 1) {
					try {
						v.minor = Integer.parseInt(splitVersion[i]);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						v.minor = 0;
					}
				} else if (i == 2) {
					try {
						v.patch = Integer.parseInt(splitVersion[i]);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						v.patch = 0;
					}
				}
			}
		}
		else {
			v.major = 0;
			v.minor = 0;
			v.patch = 0;
		}
		return v;
	}

	/**
	 * Fields default to 0, which stands for any part the string lacks.
	 */
	public static class Version {
		int major;
		int minor;
		int patch;
	}
}
