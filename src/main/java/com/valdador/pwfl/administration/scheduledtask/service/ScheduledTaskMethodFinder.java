/*
 * Builds method descriptions for scheduled-task candidates from three sources. Registered
 * components each get a single description built from their parameter definitions. Classes
 * extending AbstractAdvancedTask contribute their AdvancedTask-annotated public methods, described
 * by reflection. Any other named class contributes its public methods that are not declared by
 * Object and have only storable parameter types. Lookups by class name consult the registry first,
 * so a registered component yields its execute method whatever method name or parameters are
 * given. Advanced task classes are found once by classpath scanning and kept in a volatile field;
 * texts are translated for components and for advanced tasks using the I18N translator.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskParameterDefinition;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskRegistry;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;

/**
 * Finds the methods that can be run as scheduled tasks: the execute method of each scheduled-task component, the
 * {@link AdvancedTask} methods of AbstractAdvancedTask classes, and, for a named class, its public methods whose
 * parameters can be stored as text.
 */
@Component
public class ScheduledTaskMethodFinder {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskMethodFinder.class);

	@Autowired
	private ScheduledTaskRegistry scheduledTaskRegistry;

	/**
	 * Null until the first scan. Concurrent first calls may each scan, but each assigns a fully
	 * built list, and volatile makes that list visible to other threads.
	 */
	private volatile List<Class<?>> advancedTaskClasses;

	/**
	 * Components come first, then advanced methods in scan order; no sorting is applied here.
	 */
	public List<ScheduledTaskMethodDto> findScheduledTaskMethods() {
		List<ScheduledTaskMethodDto> result = new ArrayList<>();
		for (ScheduledTask component : scheduledTaskRegistry.getAll()) {
			result.add(toDto(component));
		}
		for (Class<?> taskClass : advancedTaskClasses()) {
			result.addAll(advancedMethods(taskClass));
		}
		return result;
	}

	public List<ScheduledTaskMethodDto> findScheduledTaskMethods(String className) throws ClassNotFoundException {
		ScheduledTask component = scheduledTaskRegistry.getByClassName(className);
		List<ScheduledTaskMethodDto> result = new ArrayList<>();
		if (component != null) {
			result.add(toDto(component));
			return result;
		}
		// Here typeClass propagates ClassNotFoundException to the caller, while
		// findScheduledTaskMethod catches it and returns empty.
		Class<?> taskClass = ScheduledTasksUtils.typeClass(className);
		if (AbstractAdvancedTask.class.isAssignableFrom(taskClass)) {
			return advancedMethods(taskClass);
		}
		for (Method method : taskClass.getMethods()) {
			// Public methods inherited from Object, such as toString, are left out; other
			// inherited public methods remain.
			if (method.getDeclaringClass() != Object.class && supported(method)) {
				result.add(toDto(taskClass, method));
			}
		}
		// Sorting is by name only, so overloads keep the order in which getMethods returned them,
		// and the JVM does not fix that order.
		result.sort(Comparator.comparing(ScheduledTaskMethodDto::getMethodName));
		return result;
	}

	/**
	 * Each stored parameter contributes its position and its stored type name.
	 */
	public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(ScheduledTasksTable task) {
		List<ScheduledTaskMethodParameter> parameters = new ArrayList<>();
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			parameters.add(new ScheduledTaskMethodParameter(parameter.getParameter_position(),
					parameter.getParameter_type()));
		}
		return findScheduledTaskMethod(task.getClass_name(), task.getMethod_name(), parameters);
	}

	/**
	 * The method of the class with that name whose parameters at the given positions have the given types; for a
	 * component, its execute method.
	 */
	public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(String className, String methodName,
			List<ScheduledTaskMethodParameter> parameters) {
		if (className == null) {
			return Optional.empty();
		}
		ScheduledTask component = scheduledTaskRegistry.getByClassName(className);
		if (component != null) {
			return Optional.of(toDto(component));
		}
		try {
			Class<?> taskClass = ScheduledTasksUtils.typeClass(className);
			Method found = null;
			for (Method method : taskClass.getMethods()) {
				// Among overloads, a method whose parameter count equals the number of given
				// parameters replaces an earlier match, while a later partial match never replaces
				// an exact one. Example: with one String at position 0, both run(String) and
				// run(String, int) match, and run(String) ends up as the result in either order.
				if (method.getName().equals(methodName) && matches(method, parameters)
						&& (found == null || method.getParameterCount() == parameters.size())) {
					found = method;
				}
			}
			return found == null ? Optional.empty() : Optional.of(toDto(taskClass, found));
		} catch (ClassNotFoundException | LinkageError e) {
			log.debug("Scheduled task class {} not found", className);
			return Optional.empty();
		}
	}

	private boolean matches(Method method, List<ScheduledTaskMethodParameter> parameters) {
		Class<?>[] types = method.getParameterTypes();
		// Stored parameters may cover only some positions, so a list shorter than the method's
		// parameters is allowed, but a longer one is not.
		if (parameters.size() > types.length) {
			return false;
		}
		for (ScheduledTaskMethodParameter parameter : parameters) {
			Integer position = parameter.getPosition();
			// Types are compared by Class.getName, so primitives appear as names like "int" and
			// arrays as JVM names like "[Ljava.lang.String;".
			if (position == null || position < 0 || position >= types.length
					|| !types[position].getName().equals(parameter.getType())) {
				return false;
			}
		}
		return true;
	}

	private List<ScheduledTaskMethodDto> advancedMethods(Class<?> taskClass) {
		List<ScheduledTaskMethodDto> result = new ArrayList<>();
		for (Method method : taskClass.getMethods()) {
			if (method.isAnnotationPresent(AdvancedTask.class)) {
				result.add(toDto(taskClass, method));
			}
		}
		return result;
	}

	private List<Class<?>> advancedTaskClasses() {
		if (advancedTaskClasses == null) {
			List<Class<?>> classes = new ArrayList<>();
			// Passing false disables the default annotation filters, so only the
			// AbstractAdvancedTask type filter decides which scanned classes are candidates.
			ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
			scanner.addIncludeFilter(new AssignableTypeFilter(AbstractAdvancedTask.class));
			for (String basePackage : new String[] { "com.valdador", "com.talrarex" }) {
				for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
					try {
						classes.add(ScheduledTasksUtils.typeClass(definition.getBeanClassName()));
					} catch (ClassNotFoundException | LinkageError e) {
						log.warn("Advanced task class {} cannot be loaded", definition.getBeanClassName());
					}
				}
			}
			advancedTaskClasses = classes;
		}
		return advancedTaskClasses;
	}

	private boolean supported(Method method) {
		for (Class<?> type : method.getParameterTypes()) {
			// Only one array level is unwrapped, so String[] is accepted but String[][] is not,
			// because its element type is itself an array.
			Class<?> element = type.isArray() ? type.getComponentType() : type;
			if (!(element.isPrimitive() || element == String.class || Number.class.isAssignableFrom(element)
					|| element == Boolean.class || element == Character.class || element == Date.class
					|| element.getName().equals(ScheduledTasksUtils.FILE_TYPE))) {
				return false;
			}
		}
		return true;
	}

	private ScheduledTaskMethodDto toDto(Class<?> taskClass, Method method) {
		ScheduledTaskMethodDto dto = new ScheduledTaskMethodDto();
		dto.setClassName(taskClass.getName());
		dto.setMethodName(method.getName());
		AdvancedTask advanced = method.getAnnotation(AdvancedTask.class);
		// Only the I18N translator turns the annotation texts into message lookups; other advanced
		// methods keep their raw texts.
		boolean translate = advanced != null && advanced.translator() == AdvancedTask.Translator.I18N;
		if (advanced != null) {
			dto.setAnnotationName(text(advanced.name(), translate));
			dto.setAnnotationDesc(text(advanced.description(), translate));
			dto.setCancelable(advanced.cancelable());
		} else {
			dto.setAnnotationName(method.getName());
			// a plain method is cancelled by interrupting its thread
			dto.setCancelable(true);
		}
		Class<?>[] types = method.getParameterTypes();
		java.lang.reflect.Parameter[] parameters = method.getParameters();
		for (int i = 0; i < types.length; i++) {
			ScheduledTaskMethodDto.Parameter parameter = new ScheduledTaskMethodDto.Parameter();
			parameter.setPosition(i);
			parameter.setType(types[i].getName());
			parameter.setFieldType(fieldType(types[i]));
			// Reflected parameters are all marked required, so validation with requireAll expects
			// each one to be stored.
			parameter.setIsOptional(false);
			TaskParam taskParam = parameters[i].getAnnotation(TaskParam.class);
			if (taskParam != null) {
				parameter.setAnnotationName(text(taskParam.name(), translate));
				parameter.setAnnotationDesc(text(taskParam.description(), translate));
			} else {
				// Without the TaskParam annotation the name comes from reflection, which gives
				// arg0, arg1 and so on unless the class was compiled with parameter names.
				parameter.setAnnotationName(parameters[i].getName());
			}
			dto.getParameters().add(parameter);
		}
		return dto;
	}

	private ScheduledTaskMethodDto toDto(ScheduledTask component) {
		ScheduledTaskMethodDto dto = new ScheduledTaskMethodDto();
		dto.setClassName(component.getComponentClass().getName());
		dto.setMethodName(component.getExecuteMethod().getName());
		dto.setComponentId(component.getId());
		dto.setAnnotationName(text(component.getName(), true));
		dto.setAnnotationDesc(text(component.getDescription(), true));
		dto.setCancelable(component.isCancelable());
		int position = 0;
		for (ScheduledTaskParameterDefinition definition : component.getParameters()) {
			ScheduledTaskMethodDto.Parameter parameter = new ScheduledTaskMethodDto.Parameter();
			// Positions follow the order of the component's parameter definitions, starting at 0.
			parameter.setPosition(position++);
			// Component parameters use their Type name rather than a Java class name, and that
			// name is what the validator compares with stored parameter types.
			parameter.setType(definition.getType().name());
			parameter.setFieldType(fieldType(definition.getType()));
			parameter.setIsOptional(definition.isOptional());
			parameter.setDefaultValue(definition.getDefaultValue() == null ? null
					: String.valueOf(definition.getDefaultValue()));
			parameter.setAnnotationName(text(definition.getName(), true));
			parameter.setAnnotationDesc(text(definition.getDescription(), true));
			parameter.setComponentParameterId(definition.getId());
			dto.getParameters().add(parameter);
		}
		return dto;
	}

	private String text(String key, boolean translate) {
		// Null or empty keys, and texts that are not to be translated, pass through unchanged.
		if (key == null || key.isEmpty() || !translate) {
			return key;
		}
		return MessageHelper.getOptionalMessage(key);
	}

	private String fieldType(Class<?> type) {
		Class<?> element = type.isArray() ? type.getComponentType() : type;
		if (element.getName().equals(ScheduledTasksUtils.FILE_TYPE)) {
			return "file";
		} else if (element == boolean.class || element == Boolean.class) {
			return "checkbox";
		} else if (element == Date.class) {
			return "date";
		} else if ((element.isPrimitive() && element != char.class) || Number.class.isAssignableFrom(element)
				|| element == BigDecimal.class) {
			return "number";
		}
		return "text";
	}

	private String fieldType(Type<?> type) {
		// An array takes the field type of its element, so an array of Types.INTEGER gives
		// "number".
		Type<?> element = Types.isArray(type) ? ((com.valdador.pwfl.core.type.ArrayType<?>) type).getElementType() : type;
		if (element == Types.BOOLEAN) {
			return "checkbox";
		} else if (element == Types.INTEGER || element == Types.FLOAT) {
			return "number";
		} else if (element == Types.DATE) {
			return "date";
		} else if (element == Types.DATETIME) {
			return "datetime";
		}
		return "text";
	}
}
