package com.talrarex.util.bpmn;

import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;

/**
 * Whether the BPMN views of processes can be offered: they come with the BPMN editor plugin. Without it the
 * pages show the drawn process map (GenerateImage).
 */
public class BPMNController {

	private static final String BPMN_EDITOR_PLUGIN = "com.valdador.plugin-bpmn-editor";

	private BPMNController() {
	}

	public static boolean isProcessPreviewAvailable() {
		return isEditorActive();
	}

	public static boolean isCurrentActivityMapAvailable() {
		return isEditorActive();
	}

	public static boolean isProcessSimulationAvailable() {
		return isEditorActive();
	}

	private static boolean isEditorActive() {
		return SpringContext.getBean(PluginFramework.class).isActive(BPMN_EDITOR_PLUGIN);
	}
}
