/*
 * Keeps each key as a Redis string through a Jedis connection pool, borrowing one connection per
 * get or put.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import static com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig.getValue;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Lazy
@Service("ipuCacheService")
public class IpuCacheService extends KeyValuePersist {

	/**
	 * A missing redisPort makes parseInt throw NumberFormatException when the bean is built.
	 */
	private final JedisPool pool = new JedisPool(getValue("redisHost"),
			Integer.parseInt(getValue("redisPort")));

	@Override
	protected void put(String key, String value) {
		// Closing a pooled Jedis hands the connection back to the pool.
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	@Override
	protected String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}
}
