/*
 * Resolves display names for a process-creation audit entry. It takes the package for
 * processPackageId from the XpdlPackageManager singleton, then the WorkflowProcess for processId
 * within that package. A blank process id returns the input as is. An unknown package returns an
 * empty map. Exceptions are logged and also yield an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class CreateProcessFormatter extends Formatter {

    public static Logger log = Logger.getLogger(CreateProcessFormatter.class);

    private final String processDefIdKey = "processId";
    private final String packageIdKey = "processPackageId";
    private final String procesName = "procesName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        // without a process definition id the parameters are returned unchanged
        if (StringUtils.isBlank(map.get(processDefIdKey))) {
            // When the input is already a LinkedHashMap, the same object is returned. Otherwise
            // the method returns a copy whose order is the HashMap's iteration order.
            return map instanceof LinkedHashMap ? (LinkedHashMap<String, String>) map : new LinkedHashMap<>(map);
        }

        org.enhydra.shark.xpdl.elements.Package pack = null;
        WorkflowProcess wp = null;


        try {
            String processDefId = map.get(this.processDefIdKey);
            String packageId = map.get(this.packageIdKey);

            pack = XpdlPackageManager.getInstance().getPackage(packageId);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // When no package is found, nothing is added and the empty map is returned.
            if (pack != null) {
                wp = pack.getWorkflowProcess(processDefId);
                // The input key is spelled procesName. It is optional, and when present it goes
                // first, so the output order is process name, process type, package name.
                if (map.containsKey(this.procesName)) {
                    formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), map.get(this.procesName));
                }
                // The process type is the workflow process's name, and the package entry is the
                // package's name.
                formattedMap.put(AuditParamsNames.PROCESS_TYPE.toString(), wp.getName());
                formattedMap.put(AuditParamsNames.PACKAGE_NAME.toString(), pack.getName());

            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
