package com.valdador.pwfl.workflow.form.datachooser.automapping;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.workflow.form.datachooser.ChooserTasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Data-chooser auto-mapping of imported grid rows. AutoMappingTask has no caller in the repository, so it is
 * built as its callers would build it (new + execute()) inside the running program, on a task of form/chooser.xpdl
 * whose table chooser "rowColour" maps the columns code -> rowColour and name -> rowColourName.
 */
class AutoMappingTaskTest extends WebAppTestBase {

	@Test
	void anImportedChooserValueFillsTheVariablesItsBestRowMaps() throws Exception {
		String processId = ChooserTasks.startChooser(home, "admin");
		String pick = activities(processId).get(0).split("\\|")[0];
		Map<String, Object> row = new HashMap<>();
		row.put("rowColour", "G");

		List<Map<String, Object>> mapped = new AutoMappingTask(AutoMappingExecutorConfig.builder().processId(processId)
				.activityId(pick).gridData(List.of(row)).activityContext(new HashMap<>()).build()).execute();

		assertEquals(1, mapped.size());
		assertEquals("G", mapped.get(0).get("rowColour"), mapped.toString());
		assertEquals("Green", mapped.get(0).get("rowColourName"), mapped.toString());
	}
}
