package com.valdador.plugin.dashboard.gadget;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how a gadget is shown on its dashboard: its order, column, width and height (grid units; null height is
 * automatic) and whether it is collapsed.
 */
@Embeddable
@Getter
@Setter
public class Layout {

	@Column(name = "gadget_order")
	private int order;

	@Column(name = "collapsed")
	private boolean collapsed;

	@Column(name = "height")
	private Integer height;

	@Column(name = "width")
	private int width;

	@Column(name = "position_x")
	private int positionX;

	public Layout() {
	}

	public Layout(int order, int width) {
		this.order = order;
		this.width = width;
	}

	public Layout copy() {
		Layout layout = new Layout(order, width);
		layout.setCollapsed(collapsed);
		layout.setHeight(height);
		layout.setPositionX(positionX);
		return layout;
	}
}
