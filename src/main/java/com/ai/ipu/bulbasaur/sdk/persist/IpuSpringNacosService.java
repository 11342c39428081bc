/*
 * Stores each key as a Nacos configuration whose data id is the key, all in the group named by
 * nacosGroup, on the server at nacosServerAddr.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import static com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig.getValue;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service("ipuSpringNacosService")
public class IpuSpringNacosService extends KeyValuePersist {

	private final String group = getValue("nacosGroup");

	private final ConfigService configService;

	public IpuSpringNacosService() throws NacosException {
		configService = NacosFactory.createConfigService(getValue("nacosServerAddr"));
	}

	@Override
	protected void put(String key, String value) throws NacosException {
		// publishConfig reports failure by returning false, so it is turned into an exception and
		// a save cannot fail silently.
		if (!configService.publishConfig(key, group, value)) {
			throw new NacosException(NacosException.SERVER_ERROR, "发布配置失败：" + key);
		}
	}

	@Override
	protected String get(String key) throws NacosException {
		// Waits up to 5000 ms for the server.
		return configService.getConfig(key, group, 5000);
	}
}
