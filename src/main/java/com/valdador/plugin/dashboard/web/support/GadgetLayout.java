package com.valdador.plugin.dashboard.web.support;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The layout of one gadget as the page sends it when a dashboard is saved.
 */
@Getter
@Setter
@NoArgsConstructor
public class GadgetLayout {

	private Long gadgetId;
	private int order;
	private boolean collapsed;
	private Integer height;
	private int width;
	private int positionX;
}
