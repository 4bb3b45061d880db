/*
 * Serves two endpoints under processes/variables: one returns the variable definitions of a
 * process definition from ProcessVariableService, the other reads the context of a running process
 * and returns the values of the requested variable names.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("processes/variables")
public class VariableController {

    @Autowired
    private ProcessVariableService processVariableService;

    @Autowired
    private ProcessService processService;

    /**
     * No method is set, so this mapping answers any HTTP method.
     */
    @RequestMapping(value = "{processDefId}")
    @ResponseBody
    public List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(@PathVariable String processDefId) {
        return processVariableService.getVariablesForProcessDefinition(processDefId);
    }

    @ResponseBody
    @RequestMapping(value = "{processId}/values", method = RequestMethod.POST)
    public Map<String,Object> getAdvanceSearchResultValues(@PathVariable String processId, @RequestBody List<String> columnIds) throws IOException {
        Map<String,Object> processContext = processService.getProcessContext(processId);
        Map<String, Object> newDocumentIndexes = new HashMap<>();
        // Every requested name becomes a key; a name absent from the context maps to null, a
        // repeated name leaves one entry, and an empty list gives an empty map.
        for(String name: columnIds){
            Object indexValue = processContext.get(name);
            newDocumentIndexes.put(name, indexValue);
        }
        return newDocumentIndexes;
    }
}
