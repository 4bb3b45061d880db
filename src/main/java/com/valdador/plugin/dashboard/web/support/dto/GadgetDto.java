/*
 * Flattens a placed gadget, its layout and its property values into plain fields and text for the
 * page.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A gadget for the page: id, definition key, texts, body page, layout and the raw property values.
 */
@Getter
@Setter
@NoArgsConstructor
public class GadgetDto {

	private String id;
	private String key;
	private String name;
	private String description;
	private String url;
	private int order;
	private boolean collapsed;
	private Integer height;
	private int width;
	private int positionX;
	private Map<String, String> properties = new LinkedHashMap<>();

	public static GadgetDto create(Gadget gadget) {
		GadgetDto dto = new GadgetDto();
		// An id of any serializable type becomes its text; a gadget without an id gives null.
		dto.setId(gadget.getId() != null ? gadget.getId().toString() : null);
		dto.setKey(gadget.getKey());
		dto.setName(gadget.getName());
		dto.setDescription(gadget.getDescription());
		dto.setUrl(gadget.getUrl());
		Layout layout = gadget.getLayout();
		// Without a layout the layout fields keep their defaults: order, width and positionX 0,
		// height null, not collapsed.
		if (layout != null) {
			dto.setOrder(layout.getOrder());
			dto.setCollapsed(layout.isCollapsed());
			dto.setHeight(layout.getHeight());
			dto.setWidth(layout.getWidth());
			dto.setPositionX(layout.getPositionX());
		}
		// Keys are the properties' own names, in the gadget map's order; a property without a
		// value maps to null.
		for (Property<?> property : gadget.getProperties().values()) {
			dto.getProperties().put(property.getName(), property.getRawValue());
		}
		return dto;
	}
}
