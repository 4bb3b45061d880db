package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

/**
 * The kinds of configuration elements whose names (and descriptions) are translated, with the Hibernate entity and
 * its properties that hold them (null: the element has no such field).
 */
public enum TranslatedConfigElementType {
	DOCUMENT_CLASS("DocumentClass", "name", "description"),
	DOCUMENT_CLASS_INDEX("DocumentClassIndex", "name", "description"),
	LINK("Link", "name", "description"),
	LINK_INDEX("LinkIndex", "name", "description"),
	VIEW("UserSearchViewTable", "viewName", "viewDescr"),
	SCHEDULED_TASK_CATEGORY("ScheduledTaskCategory", "name", null),
	ORGANIZATIONAL_UNIT("OrganizationalUnit", "name", null),
	POSITION("Position", "name", null),
	USER_DASHBOARD("UserDashboard", "name", "description");

	private final String entityName;

	private final String nameProperty;

	private final String descriptionProperty;

	TranslatedConfigElementType(String entityName, String nameProperty, String descriptionProperty) {
		this.entityName = entityName;
		this.nameProperty = nameProperty;
		this.descriptionProperty = descriptionProperty;
	}

	public String getEntityName() {
		return entityName;
	}

	// The entity property of the field, or null
	public String getProperty(TranslatedFieldType fieldType) {
		return fieldType == TranslatedFieldType.DESCRIPTION ? descriptionProperty : nameProperty;
	}
}
