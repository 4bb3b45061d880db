package com.valdador.pwfl.form.web.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** The answer to the check of the form's combo boxes. */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ComboBoxesValidationResult extends SubmitResult {

	private Map<String, List<String>> errors;
	private List<String> messages = new ArrayList<>();
	private List<String> errorCells = new ArrayList<>();
}
