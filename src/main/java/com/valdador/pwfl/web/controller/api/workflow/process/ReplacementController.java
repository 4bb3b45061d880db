/*
 * Serves REST endpoints under /processes/definition/{processDefId} for a process definition's
 * replacement variables: paged listing with a total count, adding, deleting, switching the
 * definition's replacement type, exporting the list to a file, and listing the available option
 * types with localized text. Each changing handler builds an audit record with AuditBuilder and
 * stores it as the "audit" request attribute, marked as failure before an exception leaves the
 * method or as success just before returning. The two local exception handlers turn
 * IllegalArgumentException into 400 and the not-found exceptions into 404, each returning a
 * RestResult with false and the exception's message. The private helpers build the immutable
 * audit-parameter maps.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReadReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.UserInfoTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.exception.ReplacementNotFoundException;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.ProcessDefinitionNotFoundException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/processes/definition/{processDefId}")
public class ReplacementController {
    private static final Logger log = LoggerFactory.getLogger(ReplacementController.class);

    @Autowired
    ReplacementService replacementService;
    @Autowired
    ProcessDataService processDataService;
    @Autowired
    ProcessService processService;
    @Autowired
    ExportService exportService;

    private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

    @RequestMapping(value = "/replacement/variables", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<ReadReplacementDto> getReplacementVariables(@PathVariable String processDefId,
                                                                     @RequestParam Integer start,
                                                                     @RequestParam Integer limit,
                                                                     @RequestParam(required = false, defaultValue = "variableName") String sortBy,
                                                                     @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // The page and the total come from two separate service calls; the count takes only
        // processDefId, so it is not narrowed by start or limit and lets the client size its
        // pager.
        List<ReadReplacementDto> replacementVariables =
                replacementService.getReplacementVariables(processDefId, start, limit, sortBy, sortDirection);
        long count = replacementService.getReplacementVariablesCount(processDefId);
        return new CountedResult<>(count, replacementVariables);
    }

    @RequestMapping(value = "/replacement/variables", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public RestResult createReplacementVariable(HttpServletRequest request,
                                                @PathVariable String processDefId,
                                                @RequestBody NewReplacementDto replacementDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_REPLACEMENT_VARIABLE);
        // The path's processDefId replaces whatever the body carried, so the saved replacement is
        // bound to the URL's definition; it must be set before the audit params are built on the
        // next line, which read it back from the DTO.
        replacementDto.setProcessDefId(processDefId);
        auditBuilder.params(createAddReplacementVarAuditParams(replacementDto));
        // On any failure the failure audit is recorded and the same exception is rethrown; because
        // the catch parameter is rethrown unchanged, Java's precise rethrow lets the method
        // declare no checked exceptions.
        try {
            replacementService.saveReplacement(replacementDto);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "/replacement/variables", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteReplacementVariable(HttpServletRequest request,
                                                @PathVariable String processDefId,
                                                @RequestParam long id) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_REPLACEMENT_VARIABLE);
        // The initial params hold only the path id and the requested id, so a lookup that fails is
        // still audited with what the caller sent.
        Map<String, Object> auditParams = initDeleteReplacementVarAuditParams(processDefId, id);
        auditBuilder.params(auditParams);
        Replacement replacement = replacementService.get(id);
        // A missing id records a failure and throws ReplacementNotFoundException, which
        // handleNotFoundException answers with 404.
        if (replacement == null) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ReplacementNotFoundException(MessageHelper.getMessage("changeuser.replacement.deleting.error.notfound"));
        }
        // Once the replacement is known, the audit params are rebuilt to also carry its variable
        // name and type.
        auditBuilder.params(updateDeleteReplacementVarAuditParams(auditParams, replacement));
        // A replacement that belongs to another process definition cannot be deleted through this
        // definition's URL; the IllegalArgumentException has no message, so the 400 body carries a
        // null message.
        if (!replacement.getProcessDefId().equals(processDefId)) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new IllegalArgumentException();
        }
        try {
            replacementService.delete(replacement);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "/replacement/type", method = RequestMethod.GET)
    @ResponseBody
    public ReplacementTypeDto getProcessReplacementType(@PathVariable String processDefId) {
        // An unknown definition is answered with 404 before the stored type is read and given its
        // localized text.
        if (processService.getProcessDefinition(processDefId) == null) {
            throw new ProcessDefinitionNotFoundException(MessageHelper.getMessage("changeuser.replacement.error.procDefNotFound"));
        }
        ReplacementTypeDto replacementTypeDto = replacementService.getReplacementType(processDefId);
        return translateReplacementType(replacementTypeDto);
    }


    @RequestMapping(value = "/replacement/type/change", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResult changeProcessReplacementVarType(HttpServletRequest request,
                                                      @PathVariable String processDefId,
                                                      @RequestParam ReplacementType type) {
        // The audit starts with the requested new type, so a 404 for an unknown definition is
        // audited with it.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_REPLACEMENT_VAR_TYPE);
        Map<String, Object> auditParams = initChangeReplacementVarTypeAuditParams(processDefId, type);
        auditBuilder.params(auditParams);
        if (processService.getProcessDefinition(processDefId) == null) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ProcessDefinitionNotFoundException(MessageHelper.getMessage("changeuser.replacement.error.procDefNotFound"));
        }
        // The current type is read before anything changes so the audit can record it as
        // oldReplacementType.
        ReplacementTypeDto oldReplacementTypeDto = replacementService.getReplacementType(processDefId);
        auditBuilder.params(updateChangeReplacementVarTypeAuditParams(auditParams, oldReplacementTypeDto.getValue()));
        // Switching the type first deletes every replacement variable of the definition; only this
        // deletion is inside the try, and the new type is saved afterwards.
        try {
            replacementService.deleteReplacementVariables(processDefId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        // The new type is stored as process data under "processReplacementVarType" as its enum
        // constant name in lower case, with an empty string as the second argument.
        processDataService.saveProcessData(processDefId, "", "processReplacementVarType", type.name().toLowerCase());
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "/replacement/variables/export/{extension}", method = RequestMethod.GET)
    public void export(HttpServletResponse response, @PathVariable String processDefId, @PathVariable String extension,
                       @RequestParam(required = false, defaultValue = "variableName") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        // Uses the service overload without start and limit, so the export holds every variable of
        // the definition in the requested order.
        List<ReadReplacementDto> replacementVariables =
                replacementService.getReplacementVariables(processDefId, sortBy, sortDirection);
        // Two columns, both drawn from the same list: the variable name and the information type,
        // with headers looked up through MessageHelper.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Zmienna")).data(replacementVariables).by(ReadReplacementDto::getVariableName).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Typ_informacji")).data(replacementVariables).by(ReadReplacementDto::getType).build()
        );
        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Przypisanie_zmiennych_do_informacji_o_uzytkowniku"))
                .columns(columns).build();
        // The path segment is upper-cased to match an ExportExtension constant; an unknown value
        // makes valueOf throw IllegalArgumentException before any header is set, so it ends as a
        // 400 from handleIllegalArgumentException.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download name is "export." followed by the enum's own extension string, not the raw
        // path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    @RequestMapping(value = "/variables", method = RequestMethod.GET)
    @ResponseBody
    public List<VariableDto> getVariablesForProcess(@PathVariable String processDefId) {
        return replacementService.getVariables(processDefId);
    }

    @RequestMapping(value = "/replacement/variables/types", method = RequestMethod.GET)
    @ResponseBody
    public List<UserInfoTypeDto> getUserInfoTypes() {
        // One DTO per UserInfoType constant in declaration order, each given localized text before
        // being returned.
        return Arrays.stream(UserInfoType.values())
                .map(UserInfoTypeDto::from)
                .map(this::translateUserInfoType)
                .collect(Collectors.toList());
    }

    @RequestMapping(value = "/replacement/types", method = RequestMethod.GET)
    @ResponseBody
    public List<ReplacementTypeDto> getReplacementTypes() {
        // Same shape as getUserInfoTypes, over ReplacementType constants.
        return Arrays.stream(ReplacementType.values())
                .map(ReplacementTypeDto::from)
                .map(this::translateReplacementType)
                .collect(Collectors.toList());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleIllegalArgumentException(IllegalArgumentException e) {
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler({ReplacementNotFoundException.class, ProcessDefinitionNotFoundException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public RestResult handleNotFoundException(Exception e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Mutates and returns the same DTO so it can be used in a stream map step; the key is
     * "changeuser.replacement.type." plus the lower-cased value, the same prefix
     * translateReplacementType uses.
     */
    private UserInfoTypeDto translateUserInfoType(UserInfoTypeDto userInfoTypeDto) {
        userInfoTypeDto.setText(MessageHelper.getMessage("changeuser.replacement.type." +
                userInfoTypeDto.getValue().toLowerCase()));
        return userInfoTypeDto;
    }

    private ReplacementTypeDto translateReplacementType(ReplacementTypeDto replacementTypeDto) {
        replacementTypeDto.setText(MessageHelper.getMessage("changeuser.replacement.type." +
                replacementTypeDto.getValue().toLowerCase()));
        return replacementTypeDto;
    }

    /**
     * Guava's ImmutableMap rejects null values, so each value is passed through
     * StringUtils.defaultString, which turns null into an empty string.
     */
    private Map<String, Object> createAddReplacementVarAuditParams(NewReplacementDto replacementDto) {
        return ImmutableMap.<String, Object>builder()
                .put("processDefId", StringUtils.defaultString(replacementDto.getProcessDefId()))
                .put("variableName", StringUtils.defaultString(replacementDto.getVariableId()))
                .put("userInfoType", StringUtils.defaultString(replacementDto.getType()))
                .build();
    }

    /**
     * The numeric id is turned into text with String.valueOf, so that value is never null.
     */
    private Map<String, Object> initDeleteReplacementVarAuditParams(String processDefId, long replacementVarId) {
        return ImmutableMap.<String, Object>builder()
                .put("processDefId", StringUtils.defaultString(processDefId))
                .put("replacementVarId", StringUtils.defaultString(String.valueOf(replacementVarId)))
                .build();
    }

    /**
     * Copies the initial params and adds two new keys; ImmutableMap.Builder fails at build on a
     * repeated key, so the added keys must stay distinct from those of
     * initDeleteReplacementVarAuditParams.
     */
    private Map<String, Object> updateDeleteReplacementVarAuditParams(Map<String, Object> auditParams,
                                                                      Replacement replacement) {
        return ImmutableMap.<String, Object>builder()
                .putAll(auditParams)
                .put("variableName", StringUtils.defaultString(replacement.getVariableId()))
                .put("userInfoType", StringUtils.defaultString(replacement.getType().toString()))
                .build();
    }

    /**
     * Records the new type's getValue() as text under "replacementType".
     */
    private Map<String, Object> initChangeReplacementVarTypeAuditParams(String processDefId,
                                                                        ReplacementType replacementType) {
        return ImmutableMap.<String, Object>builder()
                .put("processDefId", StringUtils.defaultString(processDefId))
                .put("replacementType", StringUtils.defaultString(String.valueOf(replacementType.getValue())))
                .build();
    }

    /**
     * Copies the initial params and adds the type read before the change; the key must differ from
     * the initial ones for the builder to accept it.
     */
    private Map<String, Object> updateChangeReplacementVarTypeAuditParams(Map<String, Object> auditParams,
                                                                      String oldReplacementType) {
        return ImmutableMap.<String, Object>builder()
                .putAll(auditParams)
                .put("oldReplacementType", oldReplacementType)
                .build();
    }
}
