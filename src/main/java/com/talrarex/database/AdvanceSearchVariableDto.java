package com.talrarex.database;

import lombok.Builder;
import lombok.Value;

/**
 * A search variable of a view with its display name.
 */
@Value
@Builder
public class AdvanceSearchVariableDto {
	Long id;
	String viewId;
	String name;
	String translatedName;
}
