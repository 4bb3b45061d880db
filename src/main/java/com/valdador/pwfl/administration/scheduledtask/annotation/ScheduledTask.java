package com.valdador.pwfl.administration.scheduledtask.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a scheduled-task component: a bean with a {@code @Define} method that describes it through a
 * ScheduledTaskDefinitionBuilder and an {@code execute} method that runs it.
 */
@Documented
@Component
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduledTask {
}
