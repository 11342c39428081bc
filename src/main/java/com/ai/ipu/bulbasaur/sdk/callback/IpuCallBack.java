/*
 * Hooks a process run reports to: its start, then its success, or its failure with the exception.
 */
package com.ai.ipu.bulbasaur.sdk.callback;

import java.util.Map;

public interface IpuCallBack {

	void beginExecute(Map<String, Object> data);

	void executeSucessed(Map<String, Object> data);

	void executeFailed(Map<String, Object> data, Exception e);
}
