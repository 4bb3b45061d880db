package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * Progress (0..1) that a running scheduled task reports.
 */
public class ProgressHolder {

	private volatile Double progress = 0.0;

	public Double getProgress() {
		return progress;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
	}
}
