/*
 * Holds the process-level criteria of a search form as eight ValueSearchModelDto fields, with
 * Lombok generating the builder, constructors, accessors and equality.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Builder and no-arg construction leave unset criteria null. Equality compares all eight criteria.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class ProcessDetailsSearchModelDto implements Serializable {

	/**
	 * Declaration order fixes the all-args constructor's parameter order, so moving any field
	 * changes that constructor's signature.
	 */
	private ValueSearchModelDto processDefinitionId;
	private ValueSearchModelDto name;
	private ValueSearchModelDto description;
	private ValueSearchModelDto initiator;
	private ValueSearchModelDto state;
	private ValueSearchModelDto createdDate;
	private ValueSearchModelDto finishedDate;
	private ValueSearchModelDto deadlineTimeDays;

}
