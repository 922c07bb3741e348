/*
 * Converts int arrays to comma-separated text and back.
 */
package com.telvitec.rube.util;

import java.util.Arrays;

public final class GameValues {

	public static String join(int[] arr) {
		StringBuilder result = new StringBuilder().append(arr[0]);
		for (int i = 1; i < arr.length; i++) {
			result.append(',').append(arr[i]);
		}
		return result.toString();
	}

	public static int[] parseInts(String packed, int length) {
		String[] tokens = packed.split(",");
		// A negative length sizes the array to the token count. Unfilled slots stay -1, and
		// parsing stops silently at the first non-number or when tokens outnumber length: "4,x,6"
		// with length 3 gives {4,-1,-1}.
		int[] result = new int[length >= 0 ? length : tokens.length];
		Arrays.fill(result, -1);
		int i = 0;
		try {
			for (String token : tokens) {
				result[i++] = Integer.parseInt(token);
			}
		} catch (Exception ignored) {}
		return result;
	}

}
