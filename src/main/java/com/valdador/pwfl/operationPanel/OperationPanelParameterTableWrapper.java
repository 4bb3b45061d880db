package com.valdador.pwfl.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelParametersTable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An element of an operation panel as the API shows and changes it: type and params (the id of its object) as
 * stored, with their shown texts (translatedType, translatedParams).
 */
@Getter
@Setter
@NoArgsConstructor
public class OperationPanelParameterTableWrapper {

	private Long id;
	private Long panelId;
	private String name;
	private String type;
	private String translatedType;
	private String params;
	private String translatedParams;
	private Boolean isCount;
	private Long position;

	public OperationPanelParameterTableWrapper(OperationPanelParametersTable parameter, String translatedType,
			String translatedParams) {
		this.id = parameter.getId();
		this.panelId = parameter.getPanelId();
		this.name = parameter.getName();
		this.type = parameter.getType();
		this.translatedType = translatedType;
		this.params = parameter.getValue();
		this.translatedParams = translatedParams;
		this.isCount = Boolean.TRUE.equals(parameter.getIsCount());
		this.position = parameter.getPosition();
	}
}
