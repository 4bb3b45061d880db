/*
 * REST endpoints under /processes for process instances and process types. Each action that
 * changes a process builds a right path from the process definition id with RightTreeBuilder and
 * checks it through AuthorizationHelper before calling ProcessService, recording a success or
 * failure audit around the call. Type lists come from ProcessService and are narrowed by the
 * user's rights, a view's stored types, a mobile flag or the substitution hook, then sorted.
 * Export runs either as one GET or as a POST that parks a list in exportCache, followed by a GET
 * that takes it back out by id. The exception handlers at the end map missing rights, bad
 * arguments and service failures to 403, 400 and 500 responses with a message.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.dto.archive.ProcessTypeDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.support.ajax.ResponseMessageLevel;
import com.valdador.pwfl.web.support.ajax.RestResponse;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.EXACT_SEARCH;
import static com.valdador.pwfl.search.SortDirection.ASC;
import static com.valdador.pwfl.search.SortDirection.DESC;
import static java.lang.String.format;

@Controller
@RequestMapping("/processes")
public class ProcessController {

    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private HistoryService historyService;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ProcessDataService processDataService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ViewService viewService;
    @Autowired
    private HookRegistry hookRegistry;

    /**
     * The controller is a shared singleton serving concurrent requests, hence the concurrent map.
     * An entry stays until a GET with its id removes it.
     */
    private Map<UUID, List<ProcessType>> exportCache = new ConcurrentHashMap<>();

    @RequestMapping("{processDefId}/participants")
    public
    @ResponseBody
    List<WfParticipant> getProcessParticipants(@PathVariable String processDefId) {
        return this.processService.getParticipantsFromProcess(processDefId);
    }

    @RequestMapping(value = "{processId}/history", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<List<HistoryDto>> get(@PathVariable String processId, @RequestParam(required = false) String rightKey,
                                                @RequestParam(required = false, defaultValue = "true") boolean showSystemTasks) {

        // The history is loaded inside the supplier passed to ensureProcessAccess, which also gets
        // the optional rightKey and builds the response. System tasks are included unless the
        // client sends showSystemTasks=false.
        return authorizationHelper.ensureProcessAccess(processId, rightKey, () -> historyService.getForProcess(processId, showSystemTasks));
    }

    @RequestMapping(value = "/definition/{processDefinitionId}/activities", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<List<ActivityDefinitionIdAndNameDto>> getActivitiesByProcessDefinitionId(
            @PathVariable String processDefinitionId) {
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefinitionId);

        // A definition id that belongs to no loaded package gives 400 with no body.
        if (pack == null){
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);
        // Activities keep their order in the definition. Each name is translated through
        // PackageTranslationHelper with the package id, the definition id and the activity id.
        List<Activity> activities = workflowProcess.getActivities().toElements();

        List<ActivityDefinitionIdAndNameDto> definitions =
                activities.stream().map((activity) ->
                        mapActivitytoDefinitionIdAndName(activity, pack, processDefinitionId))
                        .collect(Collectors.toList());

        return new ResponseEntity<>(definitions, HttpStatus.OK);
    }

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public @ResponseBody
    CreateProcessResult get(
            HttpServletRequest request, @RequestBody ProcessBuilderDefinition definition)
    {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CREATE_PROCESS);
        Map<String, Object> auditParameters = new HashMap<>();

        // Both ids are required. The IllegalArgumentException is turned into a 400 by
        // handleIllegalArgumentException, which sends its message.
        if (StringUtils.isBlank(definition.getProcessDefId()) || StringUtils.isBlank(definition.getPackageId())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }

        ProcessDefinition processDefinition = this.processService.getProcessDefinition(definition.getProcessDefId());

        // The definition must exist and belong to the package that was sent, so a valid definition
        // id paired with another package id is refused the same way.
        if (processDefinition == null || !processDefinition.getPackageId().equals(definition.getPackageId())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Niepoprawne_dane_procesu"));
        }

        String rightsPath = RightTreeBuilder.builder().system().workflow().processes().create()
                .custom(definition.getProcessDefId())
                .build();

        // Either full or partial create rights for this definition are enough. The lambda records
        // a failed audit, with its error message, for a refused request.
        authorizationHelper.assertFullOrPartRights(rightsPath, () -> {
            auditParameters.put("ERROR_MESSAGE", messageHelper.getMessage("Brak_uprawnien_aby_utworzyc_proces"));
            auditBuilder.params(auditParameters);
            auditBuilder.buildFailure(request);
        });

        // The creator always comes from the session and overrides any creator in the posted body.
        definition.setCreator(SessionUtils.getLoggedUserName());

        CreateProcessResult processResult;
        try {
            processResult = this.processService.createProcessWithResult(definition);
        } catch (Exception e) {
            // The cause's message is preferred, so an exception that wraps another one is audited
            // with the inner reason.
            auditParameters.put("ERROR_MESSAGE", e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
            auditBuilder.params(auditParameters);
            auditBuilder.buildFailure(request);
            throw e;
        }

        auditParameters.put("processId", definition.getProcessDefId());
        auditParameters.put("processPackageId", definition.getPackageId());
        // The created process is loaded again to audit its name. The key is spelt "procesName", as
        // the audit reads it.
        auditParameters.put("procesName", processService.getProcess(processResult.getProcessId()).getName());
        auditBuilder.params(auditParameters);
        auditBuilder.buildSuccess(request);

        return processResult;
    }


    @RequestMapping("/delete")
    @ResponseBody
    public RestResponse<?> deleteProcess(HttpServletRequest request, @RequestParam String processId) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_DELETE_PROCESS);
        // The audit parameters are read before the rights check, so a refused delete is audited
        // with the process details. This needs the process to exist, or the lookup fails first.
        auditBuilder.params(getAuditParams(processId));

        String processDefinitionId = SharkFunctions.getProcessDefId(processId);
        String rightsPath = RightTreeBuilder.builder().system().workflow().processes().delete()
                .custom(processDefinitionId)
                .build();
        // Unlike create, the built audit is stored in the "audit" request attribute instead of
        // being built on the request.
        authorizationHelper.assertFullOrPartRights(rightsPath, () -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            // The message is built before deleting, while the process can still be looked up. If
            // the lookup fails, the message shows the process id instead of the name.
            String message = prepareProcessActionSuccessMessage(processId, processDefinitionId, messageHelper.getMessage("zostal_usuniety"), new I18Nxpdl(request));
            processService.deleteProcess(processId);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResponse(message, ResponseMessageLevel.SUCCESS);
        }catch (Exception e){
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @RequestMapping("/abort")
    @ResponseBody
    public RestResponse<?> abortProcess(HttpServletRequest request, @RequestParam String processId) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_ABORT_PROCESS);
        auditBuilder.params(getAuditParams(processId));

        String processDefinitionId = SharkFunctions.getProcessDefId(processId);
        // Aborting is allowed by the same delete right path as deleting.
        String rightsPath = RightTreeBuilder.builder().system().workflow().processes().delete()
                .custom(processDefinitionId)
                .build();
        authorizationHelper.assertFullOrPartRights(rightsPath, () -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try{
            this.processService.abort(processId, false);
            // The aborted process still exists, so its translated name can be read after abort.
            String message = prepareProcessActionSuccessMessage(processId, processDefinitionId, messageHelper.getMessage("zostal_anulowany"), new I18Nxpdl(request));
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResponse(message, ResponseMessageLevel.SUCCESS);
        }catch (Exception e){
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @RequestMapping(value = "types", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessType> getTypes(@RequestParam(required = false, defaultValue = "false") boolean isMobile) {
        return getTypesList(isMobile);
    }

    private List<ProcessType> getTypesList(boolean isMobile) {
        List<ProcessType> processTypesList = processService.getProcessTypesForUser(SessionUtils.getLoggedUserName());

        if (isMobile) {
            // removeIf changes the list that getProcessTypesForUser returned, so that list has to
            // be modifiable.
            processTypesList.removeIf(processType -> {
                // A blank allowMobile value keeps the type. Any other value is read with
                // Boolean.parseBoolean, so "TRUE" keeps it while "yes" or "0" hides it.
                String allowMobileTextValue = processDataService.getProcessData(processType.getProcessDefId(), "", "allowMobile");
                boolean allowMobile = true;

                if (StringUtils.isNotBlank(allowMobileTextValue)) {
                    allowMobile = Boolean.parseBoolean(allowMobileTextValue);
                }
                return !allowMobile;
            });
        }

        // The sort is by name, ignoring case, whether or not the mobile filter ran.
        return processTypesList.stream()
                .sorted(DtoComparator.of(ProcessType.class, "name", ASC).withIgnoreCase(true))
                .collect(Collectors.toList());
    }

    @RequestMapping("types/export/{extension}")
    public void typesExport(
            HttpServletResponse response,
            @RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
            @RequestParam(required = false, defaultValue = "name") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
            @RequestParam(required = false) UUID id,
            @PathVariable String extension) throws IOException {

        // Without id, the list is rebuilt from query, sortBy and sortDirection. With id, those
        // three are ignored and the list cached by the POST is used once, in the order it was
        // posted.
        List<ProcessType> sortedProcessTypesList = id == null ?
                getProcessTypesFromQuery(rawQuery, sortBy, sortDirection) :
                getProcessTypesFromCache(id);

        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Nazwa_procesu"))
                        .data(sortedProcessTypesList).by(ProcessType::getName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Opis_procesu"))
                        .data(sortedProcessTypesList)
                        .by(ProcessType::getDescription)
                        .build());

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Procesy"))
                .columns(columns)
                .build();

        // An extension that matches no ExportExtension constant makes valueOf throw
        // IllegalArgumentException, which becomes a 400. The match ignores case, so "xlsx" and
        // "XLSX" behave alike.
        ExportExtension ext = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // The file name is always export with the extension's own suffix, for example export.pdf.
        response.setHeader("Content-Disposition",
                format("attachment; filename=\"export.%s\"", ext.getExtension()));
        exportService.export(model, ext, response.getOutputStream());
    }

    @RequestMapping(value = "types/export/{extension}", method = RequestMethod.POST)
    public @ResponseBody
    URI typesExport(
            HttpServletRequest request,
            @RequestBody List<ProcessType> processTypesToExport,
            @PathVariable String extension,
            @RequestParam(required = false, defaultValue = "name") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
    ) throws URISyntaxException {

        UUID id;

        // A fresh id is drawn until it is unused, so a new list never overwrites a pending one.
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));

        exportCache.put(id, processTypesToExport);

        // The returned URI is this same path with the id appended, using & if the URI already has
        // a query and ? otherwise. A GET on it runs the export above with that id.
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + format("?id=%s", id));
        }

        return redirectUri;
    }

    private List<ProcessType> getProcessTypesFromQuery(String rawQuery, String sortBy, SortDirection sortDirection) {
        boolean exactSearch = SystemProperties.getBoolean(EXACT_SEARCH);
        // With exact search the query is only trimmed; otherwise it is also lower-cased to match
        // the lower-cased names.
        String query = exactSearch ? rawQuery.trim() : rawQuery.trim().toLowerCase();
        List<ProcessType> processTypesList = exactSearch ?
                exactFilterTypes(getTypesList(false), query) :
                filterTypes(getTypesList(false), query);
        // Sorting happens after filtering, with the collator-based comparator, so names sort by
        // language rules instead of by character codes.
        return processTypesList
                .stream()
                .sorted(comparatorFor(sortBy, sortDirection))
                .collect(Collectors.toList());
    }

    private List<ProcessType> getProcessTypesFromCache(UUID id) {
        List<ProcessType> processTypes = this.exportCache.get(id);
        // Removing the entry makes each id good for one download; a second GET with the same id
        // finds nothing.
        exportCache.remove(id);
        return processTypes;
    }

    private List<ProcessType> filterTypes(List<ProcessType> types, String query) {
            // A substring match on lower-cased name or description, so "inv" matches "Invoice". An
            // empty query matches every type.
            return types.stream()
                    .filter(type ->
                            type.getName().toLowerCase().contains(query)
                                    || type.getDescription().toLowerCase().contains(query))
                    .collect(Collectors.toList());
        }

    private List<ProcessType> exactFilterTypes(List<ProcessType> types, String query) {
        // Exact search needs the whole name or description to equal the trimmed query, with case
        // counting, so "invoice" does not match "Invoice".
        return types.stream()
                .filter(type ->
                        type.getName().equals(query)
                                || type.getDescription().equals(query))
                .collect(Collectors.toList());
    }

    private Comparator<ProcessType> comparatorFor(String sortBy, SortDirection sortDirection) {
        Collator collator = CollatorInstance.get();
        Comparator<ProcessType> comparator;
        // Only "name" and "description" are accepted. Any other value throws
        // IllegalArgumentException, which reaches the client as a 400 with no message text.
        switch (sortBy) {
            case "name": {
                comparator = Comparator.comparing(ProcessType::getName, collator);
                break;
            }
            case "description": {
                comparator = Comparator.comparing(ProcessType::getDescription, collator);
                break;
            }
            default: throw new IllegalArgumentException();
        }
        // DESC reverses the collator order; any other direction keeps it ascending.
        if (sortDirection == DESC) {
            return comparator.reversed();
        }
        return comparator;
    }

    @ResponseBody
    @RequestMapping("types/search")
    public ResponseEntity<List<ProcessType>> getSearchProcessTypes() {
        // Goes through ensureSearchAccess, which produces the response; the list keeps only types
        // the user may search.
        return authorizationHelper.ensureSearchAccess(this::getAllProcessTypes);
    }

    @ResponseBody
    @RequestMapping("types/search/{viewId}")
    public ResponseEntity<List<ProcessType>> getSearchProcessTypes(@PathVariable String viewId) {
        // A blank or non-numeric view id falls through to the same search-access path as the
        // endpoint without a view.
        if (StringUtils.isNotBlank(viewId) && NumberUtils.isParsable(viewId)) {
            ViewDto view = viewService.getView(Long.valueOf(viewId));
            // For a user other than the owner, the view's "processType" variable decides which
            // types are returned; the owner always gets the types their own search rights allow.
            if (!view.getOwnerUsername().equals(SessionUtils.getLoggedUserName())) {
                AdvanceSearchVariableTable processTypeVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId("processType", viewId);
                String processTypes = processTypeVariable.getValue();

                if (StringUtils.isNotBlank(processTypes)) {
                    // The stored value is a ";"-separated list of definition ids matched exactly
                    // without trimming. "a;b" returns the types a and b, while "a; b" matches no
                    // type " b". These types are not filtered by the user's search rights.
                    List<String> viewProcessTypes = Arrays.asList(processTypes.split(";"));
                    List<ProcessType> permittedProcessTypes = processService.getAllProcessTypes(false)
                            .stream()
                            .filter(processType -> viewProcessTypes.contains(processType.getProcessDefId()))
                            .collect(Collectors.toList());
                    return new ResponseEntity<>(permittedProcessTypes, HttpStatus.OK);
                }
            }

            // Reached by the owner, or by another user when the view stores no process types.
            return new ResponseEntity<>(getAllProcessTypes(), HttpStatus.OK);
        }

        return authorizationHelper.ensureSearchAccess(this::getAllProcessTypes);
    }

    @RequestMapping(value = "/context")
    public
    @ResponseBody
    ResponseEntity<Map<String, Object>> getContext(@RequestParam final String processId) {
        // No right key is passed, so process access is checked without one.
        return authorizationHelper.ensureProcessAccess(processId, null,
                () -> processService.getProcessContext(processId));
    }

    private ActivityDefinitionIdAndNameDto mapActivitytoDefinitionIdAndName(Activity activity, org.enhydra.shark.xpdl.elements.Package pack, String processDefinitionId) {
        String activityDefinitionId = activity.getId();
        String activityName = PackageTranslationHelper.getActivityName(pack.getId(), processDefinitionId, activityDefinitionId);
        return new ActivityDefinitionIdAndNameDto(activityDefinitionId, activityName);
    }

    @RequestMapping(value = "/types/all", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessTypeDto> getAllTypes(HttpServletRequest request) {
        // Types are sorted by translated name, ignoring case; the translation uses the request's
        // I18Nxpdl.
        return getProcessTypeDtos(request).stream()
                .sorted((proc1, proc2) -> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
                .collect(Collectors.toList());
    }

    private List<ProcessTypeDto> getProcessTypeDtos(HttpServletRequest request) {
        I18Nxpdl xpdlTranslator = new I18Nxpdl(request);
        return processService.getAllProcessTypes(false).stream()
                .map(processType -> ProcessTypeDto.of(processType, xpdlTranslator))
                .collect(Collectors.toList());
    }

    @RequestMapping(value = "/types/all/counted-result", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<ProcessTypeDto> getAllTypesCountedResult(
            HttpServletRequest request,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false, defaultValue = "name") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
    ) {
        // The property named by sortBy is compared case-insensitively through DtoComparator, and
        // the whole sorted list is then cut by start and limit.
        List<ProcessTypeDto> processTypeDtos = getProcessTypeDtos(request).stream()
                .sorted(DtoComparator.of(ProcessTypeDto.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());

        return Paginator.forAll(processTypeDtos).pageByOffset(start, limit);
    }

    @RequestMapping(value = "/types/forSubstitutions", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessTypeDto> getProcessTypeForSubstitutions(HttpServletRequest request, @RequestParam(required = false) String username) {
        // Without a username parameter, the hook filters for the logged-in user.
        String login = StringUtils.defaultString(username, UserContext.current().getUser().getUserName());
        I18Nxpdl xpdlTranslator = new I18Nxpdl(request);

        // The SubstitutionHook chooses which process types remain for the login; the result is
        // then translated and sorted by translated name.
        return hookRegistry.invoke(SubstitutionHook.class)
                .filterProcesses(login, processService.getAllProcessTypes(false)).stream()
                .map(processType -> ProcessTypeDto.of(processType, xpdlTranslator))
                .sorted(DtoComparator.of(ProcessTypeDto.class, "translatedName", ASC).withIgnoreCase(true))
                .collect(Collectors.toList());
    }

    /**
     * Each type is kept only if hasSearchProcessAccess allows its definition id, then sorted by
     * raw name, ignoring case.
     */
    private List<ProcessType> getAllProcessTypes() {
        return processService.getAllProcessTypes(false).stream()
                .filter(processType -> authorizationHelper.hasSearchProcessAccess(processType.getProcessDefId()))
                .sorted((proc1, proc2) -> proc1.getName().compareToIgnoreCase(proc2.getName()))
                .collect(Collectors.toList());
    }

    private String prepareProcessActionSuccessMessage(
            String processId,
            String processDefinitionId,
            String suffix,
            I18Nxpdl xpdl) {
        String translatedProcessName;

        // Any failure while reading or translating the name falls back to the process id, so a
        // missing process still gets a message.
        try {
            WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
            String processName = wfProcess.name();
            translatedProcessName = LanguageUtils.getProcessName(xpdl, processName, processDefinitionId);
        } catch (Exception e) {
            translatedProcessName = processId;
        }

        StringBuilder messageBuilder = new StringBuilder();
        String EMPTY_CHAR = " ";
        // The parts are joined with single spaces: the "Proces" message, the name and the suffix,
        // for example "<Proces> Invoice <zostal_usuniety>" with each message in its translated
        // text.
        return messageBuilder.append(messageHelper.getMessage("Proces"))
                .append(EMPTY_CHAR)
                .append(translatedProcessName)
                .append(EMPTY_CHAR)
                .append(suffix)
                .toString();
    }

    @ExceptionHandler(NoRightsException.class)
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResponse<?> handleNoRightsException(NoRightsException e) {
        // Any NoRightsException from this controller becomes a 403 with one fixed translated
        // message, whatever the exception says.
        return new RestResponse<>(messageHelper.getMessage("process.action.error.forbidden.message"), ResponseMessageLevel.ERROR);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResponse<?> handleIllegalArgumentException(IllegalArgumentException e) {
        // Covers the validation errors above and invalid values, such as an unknown export
        // extension or sort field, and sends the exception's own message with a 400.
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }

    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public RestResponse<?> handleServiceException(ServiceException e) {
        // A ServiceException becomes a 500 whose body carries the exception's message at error
        // level.
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }

    private Map<String, Object> getAuditParams(String processId) {
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
        // ImmutableMap refuses null values, so a process whose definition id, package id or raw
        // name is null makes this throw, which happens before the rights check. The builder keeps
        // the four keys in this order.
        return ImmutableMap.<String, Object>builder()
                .put("processId", processId)
                .put("processDefId", process.getProcessDefinition().getProcessDefinitionId())
                .put("package_name", process.getProcessDefinition().getPackageId())
                .put("process_name", process.getRawName())
                .build();
    }
}
