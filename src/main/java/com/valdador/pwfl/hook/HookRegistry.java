/*
 * Collects the @Hook beans of the root Spring context into one DefaultHookProcessor per interface
 * they implement, and hands out JDK proxies that fan each call out to those hooks.
 * onApplicationEvent fills the processors map through registerSystemHooks once, then calls the
 * start-up hooks through the same proxy path. dispatch looks up the processor when a method is
 * called, not when the proxy is made, so a proxy obtained before registration still reaches the
 * hooks registered later. call unwraps reflective exceptions, and defaultValue supplies the zero
 * of a primitive return type when no hook answers.
 */
package com.valdador.pwfl.hook;

import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.exception.HookExecutorException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.context.annotation.Lazy;

/**
 * Registry of the hooks. The beans annotated with @Hook are registered under every interface they implement when
 * the root context has been refreshed; then the start-up hooks (PlusworkflowStartupHook.startup) run.
 * invoke(type) gives an object of the hook interface whose calls go to every registered hook of that type; with no
 * hook registered the interface's default method runs.
 */
@Component
@Lazy(false)
public class HookRegistry implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(HookRegistry.class);

	/**
	 * Keyed by hook interface; it is concurrent because dispatch reads it from any thread while
	 * registration writes it.
	 */
	private final Map<Class<?>, DefaultHookProcessor<Object>> processors = new ConcurrentHashMap<>();

	private ApplicationContext applicationContext;

	/**
	 * Volatile so a refresh event seen on another thread also sees the flag and skips a second
	 * registration.
	 */
	private volatile boolean started;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Child contexts (the /api/* dispatcher) publish their own refresh events; only the root one counts.
		if (event.getApplicationContext() != applicationContext || started) {
			return;
		}
		// Set before registering, so a refresh event raised during registration or start-up
		// returns early instead of registering the hooks twice.
		started = true;
		registerSystemHooks();
		try {
			invoke(PlusworkflowStartupHook.class).startup();
		} catch (HookExecutorException e) {
			log.error("Start-up hook failed", e);
		}
	}

	private void registerSystemHooks() {
		Map<Class<?>, List<Object>> hooksByType = new LinkedHashMap<>();
		for (String name : applicationContext.getBeanNamesForAnnotation(Hook.class)) {
			Object hook;
			try {
				hook = applicationContext.getBean(name);
			} catch (BeansException e) {
				// A bean that fails to be created is skipped, so the other hooks still register.
				log.error("Hook {} cannot be created and is left out", name, e);
				continue;
			}
			// The target class behind an AOP proxy is used, so the hook is registered under the
			// interfaces of its own class and superclasses, not under the interfaces the proxy
			// adds.
			for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(AopUtils.getTargetClass(hook))) {
				hooksByType.computeIfAbsent(type, t -> new ArrayList<>()).add(hook);
			}
		}
		hooksByType.forEach((type, hooks) -> {
			processor(type).initSystemHooks(hooks);
			log.info("Registered {} hook(s) of {}", hooks.size(), type.getName());
		});
	}

	/**
	 * Creates the processor on first use; the same instance then serves registration and every
	 * later dispatch of that type.
	 */
	private DefaultHookProcessor<Object> processor(Class<?> type) {
		return processors.computeIfAbsent(type, t -> new DefaultHookProcessor<>());
	}

	@SuppressWarnings("unchecked")
	public <T> T invoke(Class<T> hookType) {
		// A new proxy per call; it holds no hooks itself, only the type to look up in dispatch.
		InvocationHandler handler = (proxy, method, args) -> dispatch(hookType, proxy, method, args);
		return (T) Proxy.newProxyInstance(hookType.getClassLoader(), new Class<?>[] { hookType }, handler);
	}

	private Object dispatch(Class<?> hookType, Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString are answered here: equality by identity, toString with a
		// fixed text, and none of them reaches the hooks.
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "HookRegistry proxy of " + hookType.getName();
			}
		}
		DefaultHookProcessor<Object> processor = processors.get(hookType);
		if (processor == null || !processor.hasHooks()) {
			// With no hook, an interface default method runs its own body; an abstract method
			// yields the type's default value.
			return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : defaultValue(method);
		}
		// Every hook is called; the first non-null answer is the result.
		Object[] result = new Object[1];
		// Every hook is called even after one has answered, so hooks with side effects all run.
		processor.invokeAll(hook -> {
			Object answer = call(method, hook, args);
			if (result[0] == null) {
				result[0] = answer;
			}
		});
		// When every hook answered null, a primitive return type still gets its zero, since the
		// proxy cannot unbox null.
		return result[0] != null ? result[0] : defaultValue(method);
	}

	private static Object call(Method method, Object hook, Object[] args) {
		try {
			return method.invoke(hook, args);
		} catch (InvocationTargetException e) {
			// A runtime exception thrown by a hook reaches the caller unchanged; a checked one is
			// wrapped in IllegalStateException.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for void and reference types, otherwise the zero of the primitive; int is the
	 * case left at the end.
	 */
	private static Object defaultValue(Method method) {
		Class<?> type = method.getReturnType();
		if (!type.isPrimitive() || type == void.class) {
			return null;
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == char.class) {
			return '\0';
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		if (type == double.class) {
			return 0d;
		}
		if (type == byte.class) {
			return (byte) 0;
		}
		if (type == short.class) {
			return (short) 0;
		}
		return 0;
	}
}
