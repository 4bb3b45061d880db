package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

/**
 * A yes/no value; the raw values are "true" and "false" ("on" and "off" of a check box are taken too).
 */
public class BooleanProperty extends Property<Boolean> {

	public BooleanProperty(String name, String label, Boolean defaultValue) {
		super(name, label, defaultValue, false);
	}

	@Override
	public String getType() {
		return "boolean";
	}

	@Override
	public BooleanProperty copy() {
		BooleanProperty copy = new BooleanProperty(getName(), getLabel(), null);
		copy.setValue(getValue());
		return copy;
	}

	@Override
	protected Boolean parse(String rawValue) {
		String value = rawValue.trim();
		if (value.isEmpty()) {
			return null;
		}
		if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		throw new IllegalArgumentException("Not a boolean value: " + rawValue);
	}
}
