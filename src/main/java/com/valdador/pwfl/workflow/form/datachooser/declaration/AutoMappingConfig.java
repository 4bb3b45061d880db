package com.valdador.pwfl.workflow.form.datachooser.declaration;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a data chooser fills itself from an imported value: whether it does (active), whether the
 * choosers it fills go on filling theirs, whether an empty value clears the mapped variables,
 * whether candidates must contain the value and whether only a single candidate is taken.
 */
@Data
@NoArgsConstructor
public class AutoMappingConfig {

	private boolean active;
	private boolean suspendChildrenPropagation;
	private boolean clearMapped;
	private boolean filterValue;
	private boolean onlyUnique;
}
