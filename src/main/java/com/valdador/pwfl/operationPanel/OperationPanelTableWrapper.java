/*
 * Copies the five stored panel columns into a Lombok bean; the no-argument constructor and setters
 * let it be filled from request data, of which updateOperationPanel uses only name and
 * description.
 */
package com.valdador.pwfl.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelTable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An operation panel as the API shows and changes it.
 */
@Getter
@Setter
@NoArgsConstructor
public class OperationPanelTableWrapper {

	private Long id;
	private String name;
	private String description;
	private String userId;
	private String isGroup;

	public OperationPanelTableWrapper(OperationPanelTable panel) {
		this.id = panel.getId();
		this.name = panel.getName();
		this.description = panel.getDescription();
		this.userId = panel.getUserId();
		this.isGroup = panel.getIsGroup();
	}
}
