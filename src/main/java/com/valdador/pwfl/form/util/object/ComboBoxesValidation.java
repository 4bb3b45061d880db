package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The outcome of checking that the form's combo boxes hold allowed values. */
@Data
@NoArgsConstructor
public class ComboBoxesValidation {

	private boolean success;
	private Map<String, List<String>> errors = new LinkedHashMap<>();
	private List<String> messages = new ArrayList<>();
	private List<String> errorCells = new ArrayList<>();
}
