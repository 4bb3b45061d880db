/*
 * Finds the scheduled-task component beans once, on first use, and keeps them keyed by target
 * class name. components() uses double-checked locking on a volatile map, so the first caller runs
 * read() and later callers share the result without locking. The application context must be set
 * before the first lookup. read() calls each bean's @Define method with a fresh builder, builds
 * the task and checks for an execute method; a bean failing any step is logged and left out.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.annotation.Define;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The scheduled-task components of the program: beans marked with
 * {@link com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask}, read on first use.
 */
@Component
public class ScheduledTaskRegistry implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskRegistry.class);

	private ApplicationContext applicationContext;
	/**
	 * Null until the first lookup; volatile, so other threads see the map assigned inside the lock
	 * fully built.
	 */
	private volatile Map<String, ScheduledTask> byClassName;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ScheduledTask getByClassName(String className) {
		return components().get(className);
	}

	public List<ScheduledTask> getAll() {
		// Returns a copy, so callers cannot change the registry; entries keep the order in which
		// the beans were read.
		return new ArrayList<>(components().values());
	}

	private Map<String, ScheduledTask> components() {
		Map<String, ScheduledTask> result = byClassName;
		if (result == null) {
			synchronized (this) {
				if (byClassName == null) {
					byClassName = read();
				}
				result = byClassName;
			}
		}
		return result;
	}

	private Map<String, ScheduledTask> read() {
		Map<String, ScheduledTask> result = new LinkedHashMap<>();
		Map<String, Object> beans = applicationContext.getBeansWithAnnotation(
				com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class);
		for (Object bean : beans.values()) {
			// AopUtils gives the class behind a proxy, so the key and the reflection use the
			// component's own class and annotations.
			Class<?> componentClass = AopUtils.getTargetClass(bean);
			try {
				ScheduledTaskDefinitionBuilder builder = new ScheduledTaskDefinitionBuilder();
				Method define = findDefineMethod(componentClass);
				define.invoke(bean, builder);
				ScheduledTask task = builder.build(bean, componentClass);
				// Called only so that a component without an execute method fails here and is left
				// out of the map.
				task.getExecuteMethod();
				result.put(componentClass.getName(), task);
			} catch (Exception e) {
				log.error("Scheduled task component {} could not be registered", componentClass.getName(), e);
			}
		}
		log.info("Scheduled task components: {}", result.keySet());
		return result;
	}

	private Method findDefineMethod(Class<?> componentClass) {
		// First public method carrying @Define; it must accept the builder as its single argument
		// for the invoke above to succeed.
		for (Method method : componentClass.getMethods()) {
			if (method.isAnnotationPresent(Define.class)) {
				return method;
			}
		}
		throw new IllegalStateException("No @Define method in " + componentClass.getName());
	}
}
