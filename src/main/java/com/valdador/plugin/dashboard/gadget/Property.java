package com.valdador.plugin.dashboard.gadget;

/**
 * A configurable value of a gadget. Its raw value is the text that is stored and sent by the page; setRawValue
 * throws a RuntimeException for a text that is not a valid value.
 */
public abstract class Property<T> {

	private final String name;

	private final String label;

	private final boolean required;

	private T value;

	protected Property(String name, String label, T defaultValue, boolean required) {
		this.name = name;
		this.label = label;
		this.value = defaultValue;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isRequired() {
		return required;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String getRawValue() {
		return value == null ? null : format(value);
	}

	public void setRawValue(String rawValue) {
		T parsed = rawValue == null ? null : parse(rawValue);
		if (required && parsed == null) {
			throw new IllegalArgumentException("Property " + name + " requires a value");
		}
		this.value = parsed;
	}

	/**
	 * @return the name of the kind of value, for the page's editor
	 */
	public abstract String getType();

	/**
	 * @return a new property of the same definition with the same value
	 */
	public abstract Property<T> copy();

	protected abstract T parse(String rawValue);

	protected String format(T value) {
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return name + "=" + getRawValue();
	}
}
