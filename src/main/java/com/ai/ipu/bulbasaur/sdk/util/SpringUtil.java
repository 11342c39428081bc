/*
 * Lets code outside Spring fetch beans by name: Spring hands this component its context, which is
 * kept in a static field.
 */
package com.ai.ipu.bulbasaur.sdk.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringUtil implements ApplicationContextAware {

	/**
	 * Static, so it holds whichever context set it last; until a context has built this bean it is
	 * null and getBean throws NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(String name, Class<T> type) {
		return context.getBean(name, type);
	}
}
