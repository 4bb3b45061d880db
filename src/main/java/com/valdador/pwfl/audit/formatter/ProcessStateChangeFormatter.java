/*
 * Turns audit data for a process state change into an ordered map that holds only the process
 * name. The name comes from the "ProcessName" entry when it is present. Otherwise the name is read
 * from a ProcessDef built from the definition id that Shark returns for "ProcessId". Any exception
 * is logged and produces an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ProcessStateChangeFormatter extends Formatter {

    public static Logger log = Logger.getLogger(ProcessStateChangeFormatter.class);

    private final String processIdKey = "ProcessId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String,String> map) {
        try {
            String processId = map.get(processIdKey);
            // The lookup runs before the "ProcessName" check, so a failing lookup returns an empty
            // map even when the name was supplied.
            String processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
            ProcessDef processDef = new ProcessDef(processDefId);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

            if (map.containsKey("ProcessName")) {
                formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), map.get("ProcessName"));
            } else {
                formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
    }
}
