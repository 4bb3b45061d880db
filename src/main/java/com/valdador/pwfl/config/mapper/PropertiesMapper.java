package com.valdador.pwfl.config.mapper;

import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Maps properties onto an object's fields and back. A field of a simple type (text, number, enum...)
 * is the key named after it; any other field is a nested object whose keys get the field name and a
 * dot as prefix. Mapped classes need a no-argument constructor (it may be private).
 */
public class PropertiesMapper {

    public <T> T map(PropertiesConfig properties, Class<T> type) {
        T target = BeanUtils.instantiateClass(type);
        read(target, "", properties.getConfig());
        return target;
    }

    /**
     * Writes every mapped field into the properties; a null value removes its key.
     */
    public <T> void fill(T source, PropertiesConfig properties) {
        write(source, "", properties.getConfig());
    }

    private void read(Object target, String prefix, PropertiesConfiguration config) {
        ReflectionUtils.doWithFields(target.getClass(), field -> {
            String key = prefix + field.getName();
            if (isValue(field)) {
                // Keys absent from the properties leave the field as it is.
                if (config.containsKey(key)) {
                    setField(field, target, config.get(ClassUtils.resolvePrimitiveIfNecessary(field.getType()), key));
                }
            } else {
                Object nested = BeanUtils.instantiateClass(field.getType());
                read(nested, key + ".", config);
                setField(field, target, nested);
            }
        }, PropertiesMapper::isMapped);
    }

    private void write(Object source, String prefix, PropertiesConfiguration config) {
        ReflectionUtils.doWithFields(source.getClass(), field -> {
            String key = prefix + field.getName();
            ReflectionUtils.makeAccessible(field);
            Object value = ReflectionUtils.getField(field, source);
            if (isValue(field)) {
                if (value == null) {
                    config.clearProperty(key);
                } else {
                    config.setProperty(key, value);
                }
            } else if (value != null) {
                write(value, key + ".", config);
            }
        }, PropertiesMapper::isMapped);
    }

    private static void setField(Field field, Object target, Object value) {
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    private static boolean isMapped(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }

    private static boolean isValue(Field field) {
        return BeanUtils.isSimpleValueType(field.getType());
    }
}
