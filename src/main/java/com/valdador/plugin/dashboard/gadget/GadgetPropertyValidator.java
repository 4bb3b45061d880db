package com.valdador.plugin.dashboard.gadget;

/**
 * Checks the property values of a gadget before they are stored; a gadget definition names its validator class,
 * which is created as a bean of the plugin's context.
 */
public interface GadgetPropertyValidator {

	/**
	 * Adds the property to the errors when its value is not acceptable.
	 */
	void validateProperty(Property<?> property, Errors errors);
}
