/*
 * Builds and reads the string arrays that serviceCommand returns, keeping the values in a list.
 * Ints are stored as decimal text and getInt parses them back; add returns this, so new
 * CompanionUtilStringArray().add("a").add(1).toArray() gives {"a", "1"}.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * serviceCommand の戻り値（文字列配列）の組み立てと読み出し
 */
class CompanionUtilStringArray {
	private final ArrayList<String> mList = new ArrayList<String>();

	CompanionUtilStringArray() {
	}

	/**
	 * @param array serviceCommand の戻り値（null は空として扱う）
	 */
	CompanionUtilStringArray(String[] array) {
		if (array != null) {
			mList.addAll(Arrays.asList(array));
		}
	}

	CompanionUtilStringArray add(String value) {
		mList.add(value);
		return this;
	}

	CompanionUtilStringArray add(int value) {
		mList.add(String.valueOf(value));
		return this;
	}

	String[] toArray() {
		return mList.toArray(new String[mList.size()]);
	}

	ArrayList<String> get() {
		// Hands out a copy, so callers cannot change this list.
		return new ArrayList<String>(mList);
	}

	int getInt(int index) {
		// Throws NumberFormatException for non-numeric text and IndexOutOfBoundsException for an
		// index past the end.
		return Integer.parseInt(mList.get(index));
	}

	boolean isEmpty() {
		return mList.isEmpty();
	}
}
