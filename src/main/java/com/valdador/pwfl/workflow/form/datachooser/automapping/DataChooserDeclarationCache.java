package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The data chooser declarations of the variables of loaded packages (their extended attribute
 * DATA_CHOOSER_DEFINITION), read once per package version.
 */
public final class DataChooserDeclarationCache {

	private static final DataChooserDeclarationCache INSTANCE = new DataChooserDeclarationCache();

	private final Map<List<String>, DataChooserDeclaration> declarations = new ConcurrentHashMap<>();

	private DataChooserDeclarationCache() {
	}

	public static DataChooserDeclarationCache get() {
		return INSTANCE;
	}

	/**
	 * The declaration of the variable; for a variable without a data chooser an empty one (no
	 * mappings, auto-mapping inactive), as the auto-mapping asks every imported column.
	 */
	public DataChooserDeclaration get(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String variableId) {
		List<String> key = Arrays.asList(pack.getId(), pack.getInternalVersion(), processDefId, variableId);
		DataChooserDeclaration declaration = declarations.get(key);
		if (declaration == null) {
			declaration = read(pack, processDefId, variableId);
			if (declaration == null) {
				return new DataChooserDeclaration();
			}
			declarations.put(key, declaration);
		}
		return declaration;
	}

	private static DataChooserDeclaration read(org.enhydra.shark.xpdl.elements.Package pack, String processDefId,
			String variableId) {
		WorkflowProcess process = pack.getWorkflowProcess(processDefId);
		DataField field = process == null ? null : process.getDataField(variableId);
		if (field == null || field.getExtendedAttributes() == null
				|| !field.getExtendedAttributes().containsElement("DATA_CHOOSER_DEFINITION")) {
			return null;
		}
		String json = ExtAttrUtils.getExtAttrValue(field.getExtendedAttributes(), "DATA_CHOOSER_DEFINITION");
		return SpringContext.getBean(DataChooserReader.class).readDataChooser(json);
	}
}
