/*
 * Turns the three IPersist calls into puts and gets on a plain string store that each subclass
 * supplies.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import com.ai.ipu.bulbasaur.sdk.IPersist;

// 每个流程存两个键：流程名.xml、流程名.md5
public abstract class KeyValuePersist implements IPersist {

	protected abstract void put(String key, String value) throws Exception;

	protected abstract String get(String key) throws Exception;

	@Override
	public void saveBalbasaurXml(String processName, String xml, String definitionMd5) throws Exception {
		// Two separate puts, XML first: if the second fails, the store keeps the new XML beside
		// the previous MD5.
		put(processName + ".xml", xml);
		put(processName + ".md5", definitionMd5);
	}

	@Override
	public String getBalbasaurXml(String processName) throws Exception {
		return get(processName + ".xml");
	}

	@Override
	public String getBalbasaurEntityMd5(String processName) throws Exception {
		return get(processName + ".md5");
	}
}
