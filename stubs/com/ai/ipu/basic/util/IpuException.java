// Stand-in for ipu-basic's IpuException: an unchecked exception with a message.
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}
}
