/*
 * Contract of the SDK entry point: check and store process XML, read it back by process name, turn
 * XML into an engine Definition, and run a stored process with a parameter map, reporting to an
 * IpuCallBack.
 */
package com.ai.ipu.bulbasaur.sdk;

import com.ai.ipu.bulbasaur.sdk.callback.IpuCallBack;
import com.tmall.pokemon.bulbasaur.core.model.Definition;
import java.util.Map;

public interface IBalbasaur {

	boolean validBalbasaurXml(String xml) throws Exception;

	void saveBalbasaurXml(String xml) throws Exception;

	void runBalbasaurXml(String processName, Map<String, Object> param, IpuCallBack callback) throws Exception;

	String getBalbasaurXml(String processName) throws Exception;

	void runBalbasaurXmlAsync(String processName, Map<String, Object> param, IpuCallBack callBack);

	Definition transXmlToDefinition(String processName, String xml) throws Exception;
}
