// Stand-in for ipu-basic's IpuUtility: error(message) throws IpuException.
package com.ai.ipu.basic.util;

public class IpuUtility {

	public static void error(String message) {
		throw new IpuException(message);
	}
}
