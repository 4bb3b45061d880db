package com.valdador.pwfl.workflow;

/**
 * State of one activity acceptance on the current thread: the action (button) being performed and
 * whether a component ran, so that the acceptance is logged.
 */
public class AcceptanceContext {

	private static final ThreadLocal<AcceptanceContext> CURRENT = new ThreadLocal<>();

	private final String actionName;
	private boolean loggingEnabled;

	private AcceptanceContext(String actionName) {
		this.actionName = actionName;
	}

	public static AcceptanceContext activate(String actionName) {
		AcceptanceContext context = new AcceptanceContext(actionName);
		CURRENT.set(context);
		return context;
	}

	public static AcceptanceContext current() {
		AcceptanceContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No acceptance context is active.");
		}
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public String getActionName() {
		return actionName;
	}

	public void enableLogging() {
		this.loggingEnabled = true;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}
}
