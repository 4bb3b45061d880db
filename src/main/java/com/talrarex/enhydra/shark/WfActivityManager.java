package com.talrarex.enhydra.shark;

import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Saves and accepts (completes) one activity for a user with the values of its Struts form. An
 * acceptance is recorded in the activity's status history (ActivityStatusManagerExtended).
 */
public class WfActivityManager {

	private static final Logger log = LoggerFactory.getLogger(WfActivityManager.class);

	private static final String RUNNING = "open.running";
	private static final String NOT_STARTED = "open.not_running.not_started";
	private static final String COMPLETED = "closed.completed";

	/** Form line types whose values are written to the process. */
	private static final List<String> WRITTEN_TYPES = Arrays.asList("VariableToProcess_UPDATE", "VariableToProcess_HIDDEN", "VARIABLE_SET");

	private final String activityId;
	private final String processId;
	private final String userName;
	private final String actionName;
	private final boolean checkForm;
	private final VariableListForm[] lines;

	private boolean ignoreOwnership;
	private I18Nxpdl xpdl;
	private boolean acceptConcurrently;

	public WfActivityManager(String activityId, String processId, String userName, String actionName) {
		this(activityId, processId, userName, actionName, false, null);
	}

	public WfActivityManager(String activityId, String processId, String userName, String actionName, boolean checkForm,
			VariableListForm[] lines) {
		this.activityId = activityId;
		this.processId = processId;
		this.userName = userName;
		this.actionName = actionName;
		this.checkForm = checkForm;
		this.lines = lines;
	}

	/** Whether the activity exists and waits for work (running or not yet accepted). */
	public static boolean verifyActivity(String activityId, String processId) throws BaseException {
		WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
		if (activity == null) {
			return false;
		}
		String state = activity.state();
		return RUNNING.equals(state) || NOT_STARTED.equals(state);
	}

	/** Writes the form values into the process; an activity nobody accepted yet is accepted by the user. */
	public void saveActivity() throws Exception {
		inSharkTransaction(transaction -> {
			WfActivity activity = openActivity(transaction);
			writeVariables(transaction, activity);
		});
		index();
	}

	/**
	 * Writes the form values and completes the activity, which moves its process on. The attempt
	 * is recorded as PROCESSING, then SUCCESSFUL or FAILED; a failure is passed on.
	 */
	public void acceptActivity() throws Exception {
		log.debug("Accepting activity {} of process {} by {} (action {}, checkForm {})", activityId, processId, userName, actionName, checkForm);
		ActivityStatus status = ActivityStatusManagerExtended.startAcceptance(processId, activityId, userName);
		AcceptanceContext.activate(actionName);
		try {
			inSharkTransaction(transaction -> {
				WfActivity activity = openActivity(transaction);
				writeVariables(transaction, activity);
				activity.change_state(transaction, COMPLETED);
			});
			try {
				index();
			} catch (RuntimeException e) {
				log.warn("Indexing process {} after accepting activity {} failed", processId, activityId, e);
			}
			ActivityStatusManagerExtended.finishAcceptance(status, ActivityStatusType.SUCCESSFUL, null);
		} catch (Exception e) {
			ActivityStatusManagerExtended.finishAcceptance(status, ActivityStatusType.FAILED,
					StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getName()));
			throw e;
		} finally {
			AcceptanceContext.deactivate();
		}
	}

	/**
	 * The activity as the user sees it, running for the user. Unless ownership is ignored the
	 * user must hold an assignment of it.
	 */
	private WfActivity openActivity(SharkTransaction transaction) throws Exception {
		ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(userName);
		WfActivity activity = SharkFunctions.GetWfActivity(transaction, executionAdministration, processId, activityId);
		if (activity == null) {
			throw new IllegalStateException("There is no activity " + activityId + " in process " + processId);
		}
		String state = activity.state(transaction);
		if (!RUNNING.equals(state) && !NOT_STARTED.equals(state)) {
			throw new IllegalStateException("Activity " + activityLabel() + " cannot be accepted in state " + state);
		}
		if (!ignoreOwnership) {
			WfAssignment assignment = SharkFunctions.GetWfAssignment(transaction, executionAdministration, processId, activityId, userName);
			if (assignment == null) {
				throw new IllegalStateException("Activity " + activityLabel() + " is not assigned to " + userName);
			}
		}
		if (NOT_STARTED.equals(state)) {
			activity.change_state(transaction, RUNNING);
		}
		return activity;
	}

	/** Writes the values of the form lines that change process variables, each in the type of the variable's value. */
	private void writeVariables(SharkTransaction transaction, WfActivity activity) throws Exception {
		if (lines == null || lines.length == 0) {
			return;
		}
		Map<String, Object> context = activity.process_context(transaction);
		Map<String, Object> values = new HashMap<>();
		for (VariableListForm line : lines) {
			if (line == null || line.getVarName() == null || !WRITTEN_TYPES.contains(line.getVarType())) {
				continue;
			}
			if (context.containsKey(line.getVarName())) {
				values.put(line.getVarName(),
						Tools.SetObjectValue(context.get(line.getVarName()), StringUtils.defaultString(line.getVarValue())));
			} else {
				log.debug("Process {} has no variable {}; the form value is not saved", processId, line.getVarName());
			}
		}
		if (!values.isEmpty()) {
			activity.set_process_context(transaction, values);
			new DBManagement().SaveVariableValuesToDB(transaction,
					XpdlPackageManager.getInstance().getPackageByProcessId(transaction, processId), activity.container(transaction), null);
		}
	}

	/** Writes the process with its activities into the search index (when that is on). */
	private void index() {
		ActivityIndexingWrapper.get().indexProcessesSync(Collections.singletonList(processId), true);
	}

	/** The translated activity name when a translator is set, else the activity Id. */
	private String activityLabel() {
		if (xpdl == null) {
			return activityId;
		}
		try {
			String packageId = XpdlPackageManager.getInstance().getPackageByProcessId(processId).getId();
			String key = XpdlKey.forPackage(packageId).forProcess(SharkFunctions.getProcessDefId(processId))
					.forActivity(SharkFunctions.getActivityDefId(processId, activityId)).getKey();
			return xpdl.getStringSilent(key);
		} catch (Exception e) {
			return activityId;
		}
	}

	/** Runs the work in an engine transaction; a checked exception of the work is passed on as it is. */
	private void inSharkTransaction(SharkWork work) throws Exception {
		SharkTransactionManager transactionManager = SpringContext.getBean(SharkTransactionManager.class);
		try {
			new TransactionTemplate(transactionManager).execute(new SharkTransactionCallback<Object>() {
				@Override
				public Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
					work.run(transaction);
					return null;
				}
			});
		} catch (UndeclaredThrowableException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	@FunctionalInterface
	private interface SharkWork {
		void run(SharkTransaction transaction) throws Exception;
	}

	public void setIgnoreOwnership(boolean ignoreOwnership) {
		this.ignoreOwnership = ignoreOwnership;
	}

	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}

	/** Whether the acceptance was left running in the background; this manager accepts at once. */
	public boolean isAcceptConcurrently() {
		return acceptConcurrently;
	}
}
