package com.valdador.pwfl.form.web.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The document view panels of a task, each as JSON. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RefreshDocumentsViewResult extends SubmitResult {

	private List<String> documentViewPanels;
}
