package com.valdador.pwfl.config.support;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultConversionHandler;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * A properties configuration that converts with Spring's conversion service both ways: typed reads
 * (get(type, key)) convert the stored text, and every value set is stored as its text form, so
 * saving writes it as it would be read back.
 */
public class ConversionPropertiesConfiguration extends PropertiesConfiguration {

    private static final ConversionService CONVERSION_SERVICE = DefaultConversionService.getSharedInstance();

    public ConversionPropertiesConfiguration() {
        setConversionHandler(new DefaultConversionHandler() {
            @Override
            protected <T> T convertValue(Object src, Class<T> targetCls, ConfigurationInterpolator ci) {
                return CONVERSION_SERVICE.convert(src, targetCls);
            }
        });
    }

    @Override
    protected void addPropertyDirect(String key, Object value) {
        Object text = value == null || value instanceof String ? value : CONVERSION_SERVICE.convert(value, String.class);
        super.addPropertyDirect(key, text);
    }
}
