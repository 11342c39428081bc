// Stand-in for ipu-basic's FileUtil: reads a UTF-8 stream to a string, null for no stream.
package com.ai.ipu.basic.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.springframework.util.StreamUtils;

public class FileUtil {

	public static String readFile(InputStream in) throws IOException {
		return in == null ? null : StreamUtils.copyToString(in, StandardCharsets.UTF_8);
	}
}
