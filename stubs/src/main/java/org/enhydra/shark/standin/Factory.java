// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

public class Factory implements ObjectFactory {

	@Override
	public WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity, WfResourceInternal resource)
			throws BaseException {
		String processId = activity.container().key();
		String username = resource.resource_key();
		return Engine.call(t, tx -> {
			Engine.assign(tx, Engine.activity(tx, processId, activity.key()), username);
			return new AssignmentObj(processId, activity.key(), username);
		});
	}

	@Override
	public WfResourceInternal createResource(SharkTransaction t, String username) throws BaseException {
		Engine.call(t, tx -> Engine.resource(tx, username));
		return new ResourceObj(username);
	}
}
