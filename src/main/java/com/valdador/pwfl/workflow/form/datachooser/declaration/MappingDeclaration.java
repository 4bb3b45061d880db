package com.valdador.pwfl.workflow.form.datachooser.declaration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A column of a data chooser's rows (id) and the form variable it fills (may be blank). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MappingDeclaration {

	private String id;
	private String variable;
}
