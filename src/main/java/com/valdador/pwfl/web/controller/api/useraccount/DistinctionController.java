/*
 * Handles creating, reading, updating and deleting the distinctions of a view's variables. Each
 * handler copies fields between a DistinctionDto and a VariableDistinguishTable row, and stores or
 * loads that row through VariableDistinguishDB's static methods. The add and change handlers also
 * build an audit entry and place its success or failure result in the request attribute "audit".
 * They store the DTO's conditions as one JSON string in the row's variable value, written with a
 * mapper shared by all requests. Reads go through DistinctionUtil, and any JSON or IO failure is
 * logged and rethrown as IllegalStateException.
 */
package com.valdador.pwfl.web.controller.api.useraccount;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.view.exception.VariableDistinguishNotFoundException;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.support.distinction.dto.DistinctionDto;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/distinction")
public class DistinctionController {

    private Logger log = Logger.getLogger(DistinctionController.class);
    
    /**
     * This one mapper is shared across requests and is used only to create writers. Jackson allows
     * that to happen concurrently once the mapper is configured.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @ResponseBody
    @RequestMapping(value = "add", method = RequestMethod.POST)
    public JsonMessage addDistinction(HttpServletRequest request, @RequestBody DistinctionDto data) {
        // The same builder later produces either the success or the failure result, so the audit
        // type is set once, up front.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_VARIABLE_DISTINGUISH);
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("viewId", data.getViewId());
        auditParams.put("variableName", data.getVariableName());
        // defaultString turns a null display type or format into an empty string, so the audit
        // holds "" rather than null.
        auditParams.put("variableType", StringUtils.defaultString(data.getDisplayType()));
        auditParams.put("variableFormat", StringUtils.defaultString(data.getDisplayFormat()));
        auditParams.put("variableColor", data.getColor());
        // The params are registered before the try so that a failure audit still carries the
        // request details.
        auditBuilder.params(auditParams);
        try {
            VariableDistinguishTable distinction = new VariableDistinguishTable();
            // The row keeps the view id as text, so it is converted with String.valueOf.
            distinction.setViewId(String.valueOf(data.getViewId()));

            distinction.setVariableId(data.getVariableId());
            distinction.setVariableName(data.getVariableName());
            distinction.setImagePath(data.getImagePath());
            distinction.setVariableViewType(data.getDisplayType());
            distinction.setVariableFormat(data.getDisplayFormat());
            distinction.setColor(data.getColor());
            distinction.setBackgroundColor(data.getBackgroundColor());
            ObjectWriter ow = mapper.writer();
            // The conditions are stored as a single JSON string in the row's variable value
            // column. Writing them is the only step here that can throw JsonProcessingException.
            String conditions = ow.writeValueAsString(data.getConditions());
            distinction.setVariableValue(conditions);

            long variableId = VariableDistinguishDB.addVariableDistinguish(distinction);
            // The generated id is added to the same map and passed to params again, so the success
            // audit includes it whether or not the builder kept a reference to the map.
            auditParams.put("variableDistinguishId", variableId);
            auditBuilder.params(auditParams);
        } catch (JsonProcessingException e) {
            // Before the error is logged and wrapped, the failure audit is stored under the same
            // "audit" attribute that a success would use.
            request.setAttribute("audit", auditBuilder.buildFailure());
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }

        // This is reached only when the try block completes, so the success audit always includes
        // the new id.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        // An empty JsonMessage serves as the success body.
        return new JsonMessage();
    }

    @ResponseBody
    @RequestMapping(value = "/{distinctionId}", method = RequestMethod.GET)
    public DistinctionDto getDistinction(@PathVariable Long distinctionId) {
        try {
            return DistinctionUtil.getDistinction(distinctionId);
        } catch (JsonParseException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        } catch (JsonMappingException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @ResponseBody
    @RequestMapping(value = "change/{distinctionId}", method = RequestMethod.POST)
    public JsonMessage changeDistinction(HttpServletRequest request, @PathVariable Long distinctionId, @RequestBody DistinctionDto data) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_VARIABLE_DISTINGUISH);
        // The stored row is loaded before any change so the audit can record old and new values
        // together.
        VariableDistinguishTable distinction = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
        Map<String, Object> auditParams = new HashMap<>();
        // Only the id is put in the params at first, so a not-found failure audit still names the
        // missing distinction.
        auditParams.put("variableDistinguishId", distinctionId);
        auditBuilder.params(auditParams);
        if (distinction == null) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // A missing row ends the request with VariableDistinguishNotFoundException, whose
            // message is looked up by key through MessageHelper.
            throw new VariableDistinguishNotFoundException(MessageHelper.getMessage("Wyroznienie_zmiennej_nie_istnieje"));
        }
        auditParams.put("viewId", data.getViewId());
        // Each audited value has the form "old;new". For example, renaming "amount" to "total"
        // gives "amount;total". Colors are not defaulted, so a null color appears as the text
        // null.
        auditParams.put("variableName", distinction.getVariableName() + ";" + data.getVariableName());
        auditParams.put("variableType", StringUtils.defaultString(distinction.getVariableViewType()) + ";" + StringUtils.defaultString(data.getDisplayType()));
        auditParams.put("variableFormat", StringUtils.defaultString(distinction.getVariableFormat()) + ";" + StringUtils.defaultString(data.getDisplayFormat()));
        auditParams.put("variableColor", distinction.getColor() + ";" + data.getColor());
        auditBuilder.params(auditParams);
        try {
            // The loaded row is updated in place, so it keeps its own id. Every copied field,
            // including a null one, overwrites the stored value.
            distinction.setViewId(String.valueOf(data.getViewId()));
            
            distinction.setVariableId(data.getVariableId());
            distinction.setVariableName(data.getVariableName());
            distinction.setImagePath(data.getImagePath());
            distinction.setVariableViewType(data.getDisplayType());
            distinction.setVariableFormat(data.getDisplayFormat());
            distinction.setColor(data.getColor());
            distinction.setBackgroundColor(data.getBackgroundColor());
            ObjectWriter ow = mapper.writer();
            String conditions = ow.writeValueAsString(data.getConditions());
            distinction.setVariableValue(conditions);

            VariableDistinguishDB.changeVariableDistinguish(distinction);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new JsonMessage();
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/{distinctionId}", method = RequestMethod.DELETE)
    public void deleteDistinction(@PathVariable Long distinctionId) {
        // The row is looked up by id and then passed to the delete call. No audit is recorded and
        // the response has no body.
        VariableDistinguishTable distinction = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
        VariableDistinguishDB.deleteVariableDistinguish(distinction);
    }

}
