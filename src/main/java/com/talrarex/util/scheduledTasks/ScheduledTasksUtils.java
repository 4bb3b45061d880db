/*
 * Converts stored task parameters into reflective call arguments and checks them. typeClass maps a
 * type name to a primitive class or loads it through PlusClassLoader, and convert turns the stored
 * text into a value of that class, recursing into JSON arrays element by element. getMethodArgs
 * orders parameters by position before converting, so argument i matches parameter i of the
 * method. Components are found through the ScheduledTaskRegistry bean and method declarations
 * through ScheduledTaskMethodFinder, while component values are kept as small JSON objects that
 * getSingleJsonValue reads back.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskRegistry;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodParameter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for stored tasks: method arguments from the stored parameters (text converted to the parameter type),
 * the JSON form of component parameters ({"id": parameter id, "value": value}) and component lookup.
 */
public class ScheduledTasksUtils {

	private static Logger log = Logger.getLogger(ScheduledTasksUtils.class);

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String FILE_TYPE = "com.valdador.pwfl.customfile.CustomFile";

	public static String getStackTrace(Throwable error) {
		return ExceptionUtils.getStackTrace(error);
	}

	/**
	 * Argument types and values of the method, in parameter position order.
	 */
	public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> parameters) {
		// Sorting makes the order of the stored rows irrelevant: rows with positions 2, 0, 1 yield
		// types and values for 0, 1, 2.
		List<ScheduledTasksParametersTable> sorted = parameters.stream()
				.sorted(Comparator.comparing(ScheduledTasksParametersTable::getParameter_position))
				.collect(Collectors.toList());
		Class<?>[] types = new Class<?>[sorted.size()];
		Object[] values = new Object[sorted.size()];
		for (int i = 0; i < sorted.size(); i++) {
			ScheduledTasksParametersTable parameter = sorted.get(i);
			// A failure of one parameter, whether an unloadable class or unparseable text, stops
			// the whole conversion and is wrapped with that parameter's position, type and raw
			// value.
			try {
				types[i] = typeClass(parameter.getParameter_type());
				values[i] = convert(types[i], parameter.getParameter_value());
			} catch (Exception e) {
				throw new IllegalArgumentException("Wrong value of parameter " + parameter.getParameter_position()
						+ " (" + parameter.getParameter_type() + "): " + parameter.getParameter_value(), e);
			}
		}
		return new TaskMethodArgs(types, values);
	}

	/**
	 * The component of the given class; null when the class is no scheduled-task component.
	 */
	public static ScheduledTask getComponent(String className) {
		return SpringContext.getBean(ScheduledTaskRegistry.class).getByClassName(className);
	}

	public static boolean isComponent(ScheduledTasksTable task) {
		// The null check avoids a registry lookup for a task without a class name;
		// PeriodicTaskResolver uses the result to choose between component and plain tasks.
		return task.getClass_name() != null && getComponent(task.getClass_name()) != null;
	}

	/**
	 * Fills the names and descriptions that the task's method (or component) declares.
	 */
	public static void fillTaskAnnotations(ScheduledTaskDTO dto, List<ScheduledTasksParametersTable> parameters) {
		try {
			// The finder receives the stored signature as (position, type) pairs in position
			// order.
			List<ScheduledTaskMethodParameter> query = parameters.stream()
					.sorted(Comparator.comparing(ScheduledTasksParametersTable::getParameter_position))
					.map(p -> new ScheduledTaskMethodParameter(p.getParameter_position(), p.getParameter_type()))
					.collect(Collectors.toList());
			Optional<ScheduledTaskMethodDto> method = SpringContext.getBean(ScheduledTaskMethodFinder.class)
					.findScheduledTaskMethod(dto.getClassName(), dto.getMethodName(), query);
			// When no declared method matches, the DTO is left without names and descriptions.
			if (!method.isPresent()) {
				return;
			}
			dto.setAnnotationName(method.get().getAnnotationName());
			dto.setAnnotationDesc(method.get().getAnnotationDesc());
			dto.setCancelable(method.get().getCancelable());
			// Declared parameters are matched by position rather than list index; a DTO param with
			// no matching position keeps its current values.
			for (ScheduledTaskDTO.Param param : dto.getParams()) {
				for (ScheduledTaskMethodDto.Parameter declared : method.get().getParameters()) {
					if (declared.getPosition().equals(param.getPosition())) {
						param.setAnnotationName(declared.getAnnotationName());
						param.setAnnotationDesc(declared.getAnnotationDesc());
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing bean or an unloadable class, is only logged; fields
			// already set on the DTO stay set.
			log.warn("Cannot read the declaration of task [" + dto.getId() + "]: " + e.getMessage());
		}
	}

	/**
	 * The text of a key of a stored JSON object; the value itself when it is no JSON object.
	 */
	public static String getSingleJsonValue(String key, String json) {
		// Null and text not starting with "{" after trimming pass through as they are: "42" gives
		// "42", while {"id":"p1","value":"42"} with key "value" also gives "42".
		if (json == null || !json.trim().startsWith("{")) {
			return json;
		}
		JSONObject object = new JSONObject(json);
		// A missing key and a JSON null both give null, so a value stored by
		// createSingleJsonValue(id, null) reads back as null, not the text "null".
		if (!object.has(key) || object.isNull(key)) {
			return null;
		}
		return String.valueOf(object.get(key));
	}

	public static String createSingleJsonValue(String id, String value) {
		JSONObject object = new JSONObject();
		object.put("id", id);
		// JSONObject.NULL keeps the "value" key in the output, whereas putting a plain null would
		// remove the key.
		object.put("value", value == null ? JSONObject.NULL : value);
		return object.toString();
	}

	/**
	 * Whether the text can be read as a value of the parameter's type.
	 */
	public static boolean validateParam(ScheduledTasksParametersTable parameter, String value) {
		try {
			String type = parameter.getParameter_type();
			// A type known to Types is checked by its own converter; for an array type the text
			// must be a JSON array, whose elements are passed as an Object array.
			Type<?> componentType = Types.byName(type);
			if (componentType != null) {
				if (Types.isArray(componentType)) {
					componentType.convert(new JSONArray(value).toList().toArray());
				} else {
					componentType.convert(value);
				}
				return true;
			}
			// File parameters, single or array, are reported invalid here, even though convert can
			// read a file id.
			Class<?> typeClass = typeClass(type);
			if (typeClass.getName().equals(FILE_TYPE) || (typeClass.isArray()
					&& typeClass.getComponentType().getName().equals(FILE_TYPE))) {
				return false;
			}
			// The converted value is discarded; only whether conversion throws matters, and any
			// exception, including an unknown class, gives false.
			convert(typeClass, value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Primitive names have no class to load, so they are mapped directly; any other name goes
	 * through PlusClassLoader and may throw ClassNotFoundException.
	 */
	public static Class<?> typeClass(String type) throws ClassNotFoundException {
		switch (type) {
			case "int": return int.class;
			case "long": return long.class;
			case "double": return double.class;
			case "float": return float.class;
			case "boolean": return boolean.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "char": return char.class;
			default: return new PlusClassLoader().forName(type);
		}
	}

	/**
	 * Converts stored text to a value of the class; arrays are stored as JSON arrays of texts, files by their id.
	 */
	public static Object convert(Class<?> type, String value) throws ParseException {
		// Each JSON element is turned back into text and converted with the component type, so
		// nested arrays recurse: int[] with "[1, 2]" gives texts "1" and "2" and then an int[] of
		// 1 and 2.
		if (type.isArray()) {
			if (value == null) {
				return null;
			}
			List<String> texts = new ArrayList<>();
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				texts.add(array.isNull(i) ? null : String.valueOf(array.get(i)));
			}
			Object result = Array.newInstance(type.getComponentType(), texts.size());
			for (int i = 0; i < texts.size(); i++) {
				Array.set(result, i, convert(type.getComponentType(), texts.get(i)));
			}
			return result;
		}
		// String and Object take the text unchanged, including null and blank text.
		if (type == String.class || type == Object.class) {
			return value;
		}
		// Blank text gives null only for non-primitive types; a blank primitive reaches the
		// parsers below, where boolean gives false and the others throw.
		if (value == null || (value.trim().isEmpty() && !type.isPrimitive())) {
			return null;
		}
		String text = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			// Decimal commas are accepted for double, float and BigDecimal: "1,5" becomes 1.5.
			return Double.valueOf(text.replace(',', '.'));
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text.replace(',', '.'));
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf never throws: any text other than "true", in any letter case, gives
			// false.
			return Boolean.valueOf(text);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(text);
		} else if (type == char.class || type == Character.class) {
			// Only the first character of the trimmed text is kept: "ab" gives 'a'.
			return text.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(text.replace(',', '.'));
		} else if (type == Date.class) {
			// A new SimpleDateFormat is built per call because that class is not thread-safe;
			// parsing uses the default time zone.
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} else if (type.getName().equals(FILE_TYPE)) {
			// File classes are recognised by name, and their text is the numeric id passed to
			// CustomFileService.
			return SpringContext.getBean(CustomFileService.class).getFile(Long.valueOf(text));
		}
		// Any other class, such as an enum, is rejected.
		throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
	}
}
