/*
 * Stores each key as a UTF-8 file of that name in the directory named by fileDir, so a process
 * named order becomes order.xml and order.md5 there.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import static com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig.getValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service("ipuLocalFileService")
public class IpuLocalFileService extends KeyValuePersist {

	/**
	 * Read once, when the bean is built; a later change to fileDir does not move it.
	 */
	private final Path dir = Paths.get(getValue("fileDir"));

	@Override
	protected void put(String key, String value) throws IOException {
		// Created on every put, so the directory need not exist beforehand.
		Files.createDirectories(dir);
		Files.write(dir.resolve(key), value.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected String get(String key) throws IOException {
		Path file = dir.resolve(key);
		// A key never written gives null instead of an exception.
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
	}
}
