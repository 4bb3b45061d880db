/*
 * Serves role data over Spring MVC under "roles". It lists all roles, runs a filtered, sorted and
 * paged role query, lists the roles of one position, exports those position roles to a file, and
 * attaches or detaches a role on a position. Read paths turn domain roles into RoleDto objects.
 * Attach and detach first build an audit record and store its failure or success form in the
 * request attribute "audit". When the role lookup returns null they throw RoleNotFoundException,
 * which the local handler turns into a 400 response carrying a RestResult.
 */
package com.valdador.pwfl.web.controller.api.administration.position;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.RoleDto;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.management.relation.RoleNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

import static com.valdador.pwfl.i18n.MessageHelper.getMessage;
import static java.util.stream.Collectors.toList;

@Controller
@RequestMapping("roles")
public class RoleController {

    @Autowired
    private RoleFinder roleFinder;
    @Autowired
    private ExportService exportService;
    @Autowired
    private RoleService roleService;


    /**
     * Returns every role with no filtering or paging, mapped with RoleDto.fromDomain, whereas the
     * other read endpoints in this controller map with translatedFromDomain.
     */
    @ResponseBody
    @RequestMapping("all")
    public List<RoleDto> getAll() {
        return roleFinder.getAll()
                .stream()
                .map(RoleDto::fromDomain)
                .collect(toList());
    }

    @ResponseBody
    @RequestMapping("query")
    public CountedResult<RoleDto> getRoles(
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String packageId,
            @RequestParam(required = false) String processDefId,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false, defaultValue = "roleName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // Any of the three filters may be absent and is passed on as null. Sorting runs after
        // mapping, so sortBy must name a RoleDto property that DtoComparator can read (default
        // "roleName", ascending).
        List<RoleDto> roleDtos = roleFinder.findRoles(name, packageId, processDefId)
                .stream()
                .map(RoleDto::translatedFromDomain)
                .sorted(DtoComparator.of(RoleDto.class, sortBy, sortDirection))
                .collect(toList());

        // Paging is applied to the fully sorted list, so start and limit pick a window from the
        // global order rather than sorting within one page.
        return Paginator.forAll(roleDtos).viewPageByOffset(start, limit);
    }

    @ResponseBody
    @RequestMapping("position/{id}")
    public CountedResult<RoleDto> getRolesForPosition(
            @PathVariable Long id,
            @RequestParam(required = false, defaultValue = "roleName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

        // Ordering is delegated to RoleService with the given sortBy and direction, and the result
        // is not re-sorted here.
        List<RoleDto> roles = roleService.getRolesForPosition(id, sortBy, sortDirection)
                .stream()
                .map(RoleDto::translatedFromDomain)
                .collect(toList());
        // No paging is applied, so the reported total always equals the number of roles returned.
        long count = roles.size();

        return new CountedResult<>(count, roles);
    }

    @RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
    public void export(HttpServletResponse response,
                       @RequestParam Long id,
                       @PathVariable String extension,
                       @RequestParam(required = false, defaultValue = "roleName") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection)
            throws IOException {
        // Uses the same service call and mapping as getRolesForPosition, so the exported rows
        // match that endpoint's rows and order for the same id and sort parameters.
        List<RoleDto> roles = roleService.getRolesForPosition(id, sortBy, sortDirection)
                .stream()
                .map(RoleDto::translatedFromDomain)
                .collect(toList());

        // Builds four columns over the same list, each reading one getter, with headers taken from
        // message keys. The id goes through String.valueOf, so a null id is exported as the text
        // "null".
        List<ExportColumn> columns =
                Arrays.asList(
                        buildExportColumn(getMessage("Role"), roles, RoleDto::getRoleName),
                        buildExportColumn(getMessage("Pakiet"), roles, RoleDto::getPackageId),
                        buildExportColumn(getMessage("Proces"), roles, RoleDto::getProcessDefId),
                        buildExportColumn(getMessage("Id"), roles, roleDto -> String.valueOf(roleDto.getId()))
                );

        ExportModel model = ExportModel.builder()
                .title(getMessage("Role"))
                .columns(columns)
                .build();


        // Upper-cases the path segment and looks it up as an ExportExtension constant, so "csv"
        // and "CSV" resolve alike. An unknown name throws IllegalArgumentException before any
        // header or body is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        // Headers are set before the output stream is written, because they cannot change once the
        // response body is committed. The download is always named "export." plus the enum's file
        // extension.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Shared helper for the export columns: the label is used as given, and the supplier turns
     * each RoleDto row into its cell text.
     */
    private ExportColumn buildExportColumn(String name, List<RoleDto> data, Function<RoleDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name).data(data).by(supplier)
                .build();
    }

    @RequestMapping(value = "position/{positionId}/role/{roleId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult detachRole(HttpServletRequest request, @PathVariable Long positionId,
                                       @PathVariable Long roleId) throws RoleNotFoundException {
        // The builder is created before any check so that the not-found path and the failed-detach
        // path record the same audit type and the same position and role ids.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_ROLE_FROM_POSITION)
                .params(ImmutableMap.of("positionId", positionId, "roleId", roleId));

        // Only the role's existence is checked here; an unknown positionId is left for detachRole
        // to handle.
        if (Objects.isNull(roleService.getRole(roleId))) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new RoleNotFoundException("Nie_znaleziono_roli_o_podanym_id");
        }

        // A failure inside detachRole is recorded as a failed audit, and the original exception is
        // then rethrown unchanged.
        try {
            roleService.detachRole(positionId, roleId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        // The success audit is stored only after detachRole returns normally.
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @RequestMapping(value = "position/{positionId}/role/{roleId}", method = RequestMethod.PUT)
    @ResponseBody
    public RestResult attachRole(HttpServletRequest request, @PathVariable Long positionId,
                                       @PathVariable Long roleId) throws RoleNotFoundException {
        // Mirrors detachRole step for step but records the add-role audit type and calls addRole.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_ROLE_TO_POSITION)
                .params(ImmutableMap.of("positionId", positionId, "roleId", roleId));

        if (Objects.isNull(roleService.getRole(roleId))) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new RoleNotFoundException("Nie_znaleziono_roli_o_podanym_id");
        }

        try {
            roleService.addRole(positionId, roleId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    /**
     * Applies to RoleNotFoundException thrown by this controller's handlers and answers 400 with
     * success false. The message returned is the key text passed to the exception.
     */
    @ExceptionHandler(RoleNotFoundException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleRoleNotFoundException(RoleNotFoundException e) {
        return new RestResult(false, e.getMessage());
    }
}
