package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an AbstractAdvancedTask subclass that can be run as a scheduled task. name and description
 * are message keys of the given translator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

	enum Translator {
		NONE, I18N
	}

	String name();

	String description() default "";

	boolean cancelable() default true;

	Translator translator() default Translator.NONE;
}
