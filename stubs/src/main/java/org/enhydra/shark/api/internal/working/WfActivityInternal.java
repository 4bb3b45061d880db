// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.client.wfmodel.WfActivity;

public interface WfActivityInternal extends WfActivity {
}
