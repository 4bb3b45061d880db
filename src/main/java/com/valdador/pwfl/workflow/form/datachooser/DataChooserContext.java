/*
 * Holds the state of one data chooser query per thread: activate binds a new context, current
 * hands it to code that gets no parameter for it, and deactivate unbinds it. Every activate must
 * be paired with deactivate, as DataChooserCaller does in a finally block.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The data chooser query of the current thread: the task, what is asked for, where the rows go and
 * the mapped columns.
 */
public class DataChooserContext {

	/**
	 * ThreadLocal keeps queries on different threads apart; a second activate on the same thread
	 * replaces the first context.
	 */
	private static final ThreadLocal<DataChooserContext> CURRENT = new ThreadLocal<>();

	private final String processId;
	private final String activityId;
	private final ComponentQueryData queryData;
	private final DataChooserResult result;
	private final List<MappingDeclaration> mappings;

	private DataChooserContext(String processId, String activityId, ComponentQueryData queryData,
			DataChooserResult result, Collection<MappingDeclaration> mappings) {
		this.processId = processId;
		this.activityId = activityId;
		this.queryData = queryData;
		this.result = result;
		// The mappings are copied, so later changes to the caller's collection do not affect this
		// query; null gives an empty list.
		this.mappings = mappings != null ? new ArrayList<>(mappings) : new ArrayList<>();
	}

	public static DataChooserContext activate(String processId, String activityId, ComponentQueryData queryData,
			DataChooserResult result, Collection<MappingDeclaration> mappings) {
		DataChooserContext context = new DataChooserContext(processId, activityId, queryData, result, mappings);
		CURRENT.set(context);
		return context;
	}

	public static DataChooserContext current() {
		DataChooserContext context = CURRENT.get();
		if (context == null) {
			// Calling current without an active context fails at once.
			throw new IllegalStateException("No data chooser context is active.");
		}
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public ComponentQueryData getQueryData() {
		return queryData;
	}

	public DataChooserResult getResult() {
		return result;
	}

	public List<MappingDeclaration> getMappings() {
		return mappings;
	}
}
