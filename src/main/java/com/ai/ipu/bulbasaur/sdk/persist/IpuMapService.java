/*
 * Keeps keys in a ConcurrentHashMap inside this bean, so saves last only as long as the context
 * and may come from several threads at once; unlike the other stores it is not @Lazy, so Spring
 * builds it at startup.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service("ipuMapService")
public class IpuMapService extends KeyValuePersist {

	private final Map<String, String> store = new ConcurrentHashMap<>();

	@Override
	protected void put(String key, String value) {
		store.put(key, value);
	}

	@Override
	protected String get(String key) {
		return store.get(key);
	}
}
