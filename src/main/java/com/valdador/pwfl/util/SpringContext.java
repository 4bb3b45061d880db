package com.valdador.pwfl.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.context.annotation.Lazy;

/**
 * Static access to the Spring root context for the classes that Spring does not create (Struts actions, servlets,
 * legacy helpers).
 */
@Component
@Lazy(false)
public class SpringContext implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static ApplicationContext getInstance() {
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
