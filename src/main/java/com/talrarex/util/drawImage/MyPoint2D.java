package com.talrarex.util.drawImage;

import java.awt.geom.Point2D;

/**
 * A point of a process map in whole pixels.
 */
public class MyPoint2D extends Point2D {

	private int x;
	private int y;

	public MyPoint2D(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public void setLocation(double x, double y) {
		this.x = (int) Math.round(x);
		this.y = (int) Math.round(y);
	}
}
