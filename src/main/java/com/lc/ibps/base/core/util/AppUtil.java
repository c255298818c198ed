package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存Spring上下文，供静态代码获取Bean
 */
@Component
public class AppUtil implements ApplicationContextAware {
	/**
	 * Static so that code outside Spring can reach beans; null until Spring calls
	 * setApplicationContext.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		AppUtil.context = applicationContext;
	}

	/**
	 * @return the bean of this type, or null when the context holds none
	 */
	public static <T> T getBean(Class<T> beanClass) {
		// Throws NullPointerException if called before the context is set, because context is
		// still null.
		return context.getBeanProvider(beanClass).getIfAvailable();
	}
}
