package com.valdador.plugin.framework.requirements;

import lombok.Value;

/**
 * A requirement of the plugin being changed and how it is met.
 */
@Value
public class Required {

	Requirement requirement;
	Resolution resolution;
}
