// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * The administration interface and its definition look-ups.
 */
public class Admin implements AdminInterface, AdminMisc {

	@Override
	public AdminMisc getAdminMisc() {
		return this;
	}

	/** A new, not connected execution administration. */
	@Override
	public ExecutionAdministration getExecutionAdministration() {
		return new ExecAdmin();
	}

	@Override
	public PackageAdministration getPackageAdministration() {
		return new PackageAdmin();
	}

	@Override
	public UserGroupAdministration getUserGroupAdministration() {
		return new UserGroups();
	}

	@Override
	public String getProcessDefinitionId(String processId) throws BaseException {
		return getProcessDefinitionId(null, processId);
	}

	@Override
	public String getProcessDefinitionId(SharkTransaction t, String processId) throws BaseException {
		return Engine.call(t, tx -> Engine.definition(tx, Engine.process(tx, processId).definition).processDefinitionId);
	}

	@Override
	public String getActivityDefinitionId(String processId, String activityId) throws BaseException {
		return getActivityDefinitionId(null, processId, activityId);
	}

	@Override
	public String getActivityDefinitionId(SharkTransaction t, String processId, String activityId) throws BaseException {
		return Engine.call(t, tx -> Engine.activity(tx, processId, activityId).definitionId);
	}

	@Override
	public String getProcessMgrProcDefId(String processMgrName) {
		return processMgrName.substring(processMgrName.lastIndexOf('#') + 1);
	}

	@Override
	public String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException {
		return Engine.call(null, tx -> {
			String definitionId = Engine.activity(tx, processId, activityId).definitionId;
			Activity definition = Engine.workflowProcess(tx, Engine.process(tx, processId)).getActivity(definitionId);
			List<ExtendedAttribute> attributes = definition.getExtendedAttributes().toElements();
			String[][] pairs = new String[attributes.size()][];
			for (int i = 0; i < pairs.length; i++) {
				pairs[i] = new String[] { attributes.get(i).getName(), attributes.get(i).getVValue() };
			}
			return pairs;
		});
	}

	@Override
	public long getActivityCreatedTime(String processId, String activityId) throws BaseException {
		return Engine.call(null, tx -> Engine.activity(tx, processId, activityId).activated);
	}
}
