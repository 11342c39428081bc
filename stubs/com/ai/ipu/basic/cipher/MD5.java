// Stand-in for ipu-basic's MD5: hex MD5 of a string's UTF-8 bytes, handed on to Spring.
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import org.springframework.util.DigestUtils;

public class MD5 {

	public static String hexdigest3(String value) {
		return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
	}
}
