/*
 * Loads ipu-balbasaur-sdk.properties from the classpath once, at class initialisation, and fails
 * that initialisation if the file cannot be read; getValue looks a key up on each call, so a
 * System.setProperty made later still takes effect.
 */
package com.ai.ipu.bulbasaur.sdk.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// 同名的JVM系统属性优先
public class IpuBalbasaurSdkConfig {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = IpuBalbasaurSdkConfig.class.getClassLoader()
				.getResourceAsStream("ipu-balbasaur-sdk.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getValue(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	public static String getPersistType() {
		return getValue("persistType");
	}

	public static String getCacheAlgorithm() {
		return getValue("cacheAlgorithm");
	}

	public static int getCacheSize() {
		// A key set in neither place gives null, and parseInt then throws NumberFormatException.
		return Integer.parseInt(getValue("cacheSize"));
	}
}
