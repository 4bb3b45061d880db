/*
 * Reads one activity straight from the engine and wraps it in a SharkActivity. It joins the
 * thread's engine transaction when the transaction manager reports one as active, and otherwise
 * passes a null transaction to each engine call. The activity, its definition id, its state and
 * its last state time are all read under that same transaction.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Date;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The activity service that reads activities through the engine, in the engine transaction of the
 * thread when there is one (so it sees changes not committed yet). Bean "sharkActivityService".
 */
@Service("sharkActivityService")
public class SharkActivityServiceImpl extends ActivityServiceImpl {

	@Autowired
	private InternalSharkTransactionManager sharkTransactionManager;

	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		SharkTransaction transaction = sharkTransactionManager.isSharkTransactionActive()
				? sharkTransactionManager.getSharkTransaction()
				: null;
		try {
			WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(transaction, processId, activityId);
			// An unknown activity yields null rather than an exception.
			if (activity == null) {
				return null;
			}
			String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
					.getActivityDefinitionId(transaction, processId, activityId);
			// The engine's last state time is copied into a new java.util.Date through its
			// milliseconds.
			return new SharkActivity(processId, activityId, activityDefId, activity.name(),
					ActivityState.getState(activity.state(transaction)),
					new Date(activity.last_state_time(transaction).getTime()));
		} catch (BaseException e) {
			// Engine errors become a ServiceException naming the activity id.
			throw new ServiceException("Cannot read activity " + activityId, e);
		}
	}
}
