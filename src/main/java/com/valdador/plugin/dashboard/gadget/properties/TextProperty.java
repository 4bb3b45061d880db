/*
 * A text gadget property whose raw value is used as is; only a required property treats the empty
 * text as no value.
 */
package com.valdador.plugin.dashboard.gadget.properties;

import com.valdador.plugin.dashboard.gadget.Property;

/**
 * A text value.
 */
public class TextProperty extends Property<String> {

	public TextProperty(String name, String label, String defaultValue) {
		this(name, label, defaultValue, false);
	}

	public TextProperty(String name, String label, String defaultValue, boolean required) {
		super(name, label, defaultValue, required);
	}

	@Override
	public String getType() {
		return "text";
	}

	@Override
	public TextProperty copy() {
		return new TextProperty(getName(), getLabel(), getValue(), isRequired());
	}

	@Override
	protected String parse(String rawValue) {
		// For a required property the empty text becomes null, so setRawValue throws; an optional
		// one keeps the empty text as its value.
		return rawValue.isEmpty() && isRequired() ? null : rawValue;
	}
}
