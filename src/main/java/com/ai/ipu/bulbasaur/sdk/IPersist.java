/*
 * Storage for process XML and the MD5 of its definition, both looked up by process name.
 */
package com.ai.ipu.bulbasaur.sdk;

public interface IPersist {

	void saveBalbasaurXml(String processName, String xml, String definitionMd5) throws Exception;

	String getBalbasaurXml(String processName) throws Exception;

	String getBalbasaurEntityMd5(String processName) throws Exception;
}
