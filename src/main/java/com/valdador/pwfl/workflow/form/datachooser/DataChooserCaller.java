/*
 * Runs a data chooser without a form request. It creates an empty result for the requested page,
 * binds a DataChooserContext to the thread for the evaluator to read and fill, calls the evaluator
 * with the given variables and returns the filled result.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a data chooser outside a request of the form (e.g. for auto-mapping of imported rows).
 */
@Component
public class DataChooserCaller {

	@Autowired
	private DataChooserEvaluator evaluator;

	public DataChooserResult call(String dataChooserId, String processId, String activityId,
			DataChooserDeclaration declaration, ComponentQueryData queryData, Map<String, Variable> variables) {
		DataChooserResult result = new DataChooserResult(queryData.getPagination());
		DataChooserContext.activate(processId, activityId, queryData, result, declaration.getMappings().values());
		try {
			evaluator.call(declaration, new ActivityContextMap(processId, activityId, variables));
		} finally {
			DataChooserContext.deactivate();
		}
		return result;
	}
}
