/*
 * Holds a four-part version number (major, minor, revision, build) built from ints or from dotted
 * text, and prints it in full or truncated form. Parsing splits the text with
 * StringHelpers.splitString and converts each part with Integer.parseInt. compareTo orders
 * versions field by field from major down, and equals relies on it, so two versions are equal
 * exactly when all four fields match.
 */
package dravaria.android.aMobis.util;

import java.util.Vector;

public class VersionInfo implements Comparable<VersionInfo> {
	private int _major;
	private int _minor;
	private int _revision;
	private int _build;

	public VersionInfo() {

		_major = 0;
		_minor = 0;
		_revision = 0;
		_build = 0;
	}

	public VersionInfo(String version) {
		// Zeroing all fields first means parts missing from the text stay 0, so "2.5" gives
		// 2.5.0.0.
		this();

		// A non-numeric or empty part throws NumberFormatException, including an empty input
		// string, since splitString then returns one empty element; parts after the fourth are
		// ignored.
		Vector<String> values = StringHelpers.splitString(version, '.');
		if (values.size() > 0) {
			_major = Integer.parseInt(values.elementAt(0));
		}

		if (values.size() > 1) {
			_minor = Integer.parseInt(values.elementAt(1));
		}

		if (values.size() > 2) {
			_revision = Integer.parseInt(values.elementAt(2));
		}

		if (values.size() > 3) {
			_build = Integer.parseInt(values.elementAt(3));
		}

	}

	/**
	 * The shorter constructors pad the omitted trailing fields with 0.
	 */
	public VersionInfo(int major) {
		this(major, 0, 0, 0);
	}

	public VersionInfo(int major, int minor) {
		this(major, minor, 0, 0);
	}

	public VersionInfo(int major, int minor, int revision) {
		this(major, minor, revision, 0);
	}

	public VersionInfo(int major, int minor, int revision, int build) {
		this._major = major;
		this._minor = minor;
		this._revision = revision;
		this._build = build;
	}

	public int get_major() {
		return _major;
	}

	public void set_major(int value) {
		this._major = value;
	}

	public int get_minor() {
		return _minor;
	}

	public void set_minor(int value) {
		this._minor = value;
	}

	public int get_revision() {
		return _revision;
	}

	public void set_revision(int value) {
		this._revision = value;
	}

	public int get_build() {
		return _build;
	}

	public void set_build(int value) {
		this._build = value;
	}

	public static VersionInfo parse(String version) {
		return new VersionInfo(version);
	}

	@Override
	public String toString() {
		return String.format("%s.%s.%s.%s", _major, _minor, _revision, _build);
	}

	public String toString(int fieldCount) {
		StringBuilder sb = new StringBuilder();
		if (fieldCount > 0) {
			sb.append(_major);
		}

		if (fieldCount > 1) {
			sb.append("." + _minor);
		}

		if (fieldCount > 2) {
			sb.append("." + _revision);
		}

		if (fieldCount > 3) {
			sb.append("." + _build);
		}
		return sb.toString();
	}

	@Override
	public int compareTo(VersionInfo toCompare) {
		int[] thisValues = new int[4];
		thisValues[0] = this._major;
		thisValues[1] = this._minor;
		thisValues[2] = this._revision;
		thisValues[3] = this._build;

		int[] compareValues = new int[4];
		compareValues[0] = toCompare.get_major();
		compareValues[1] = toCompare.get_minor();
		compareValues[2] = toCompare.get_revision();
		compareValues[3] = toCompare.get_build();

		int i;
		// Stops at the first differing field; when every field matches, i ends at 4 and the
		// versions count as equal.
		for (i = 0; i < 4; i++) {
			if (thisValues[i] != compareValues[i]) {
				break;
			}
		}

		if (i < 4) {
			Integer thisInt = Integer.valueOf(thisValues[i]);
			Integer compInt = Integer.valueOf(compareValues[i]);
			int result = thisInt.compareTo(compInt);
			if (result < 0) {
				return -1;
			} else if (result == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		return 0;
	}

	@Override
	public boolean equals(Object toCompare) {
		if (toCompare instanceof VersionInfo) {
			// Null and objects that are not VersionInfo give false.
			return compareTo((VersionInfo) toCompare) == 0;
		} else {
			return false;
		}
	}

}
