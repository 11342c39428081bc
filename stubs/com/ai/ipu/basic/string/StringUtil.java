// Stand-in for ipu-basic's StringUtil: only the member this project calls.
package com.ai.ipu.basic.string;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
