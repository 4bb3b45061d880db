package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

/** Runs a data chooser in the active DataChooserContext, which receives its rows. */
public interface DataChooserEvaluator {

	void call(DataChooserDeclaration declaration, ActivityContextMap contextMap);
}
