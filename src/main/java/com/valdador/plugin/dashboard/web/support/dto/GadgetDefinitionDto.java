/*
 * Turns a gadget definition into what the page needs to offer it: key, texts, body page, default
 * width and, for each property, its name, label, editor type, required flag and default as raw
 * text.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Property;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A gadget that can be added to a dashboard, with its properties and their default values.
 */
@Getter
@Setter
@NoArgsConstructor
public class GadgetDefinitionDto {

	private String key;
	private String name;
	private String description;
	private String url;
	private int width;
	private List<PropertyDto> properties = new ArrayList<>();

	/**
	 * Copies the values field by field; the DTO keeps no reference to the definition.
	 */
	public static GadgetDefinitionDto create(GadgetDefinition definition) {
		GadgetDefinitionDto dto = new GadgetDefinitionDto();
		dto.setKey(definition.getKey());
		dto.setName(definition.getName());
		dto.setDescription(definition.getDescription());
		dto.setUrl(definition.getUrl());
		dto.setWidth(definition.getWidth());
		// The definition's own properties hold the defaults, so each raw value is the default as
		// text; a property with no default gives null.
		for (Property<?> property : definition.getProperties()) {
			dto.getProperties().add(new PropertyDto(property.getName(), property.getLabel(), property.getType(),
					property.isRequired(), property.getRawValue()));
		}
		return dto;
	}

	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class PropertyDto {

		private String name;
		private String label;
		private String type;
		private boolean required;
		private String defaultValue;
	}
}
