/*
 * Serves the administration REST endpoints under "positions": searching, creating, updating,
 * deleting and exporting positions, assigning a position to a user or detaching it, and two
 * lookups (positions without a user, and one user's positions). Most write and search handlers
 * follow the same sequence: build an AuditBuilder with request values, run the full-administration
 * rights check with a failure callback, call StructureService and RoleService inside a try block,
 * then store the built audit record in the "audit" request attribute on success or on failure
 * before rethrowing. PositionFinder is used only for the paged criteria lookup. The exception
 * handlers at the end turn domain exceptions from these handlers into HTTP statuses with
 * RestResult bodies.
 */
package com.valdador.pwfl.web.controller.api.administration.position;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.web.dto.administration.RoleDto;
import com.valdador.pwfl.web.dto.administration.structure.position.AddPositionDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;
import com.valdador.pwfl.web.dto.administration.structure.position.StructurePositionDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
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

/**
 * Stateless apart from the injected collaborators, so one instance can serve concurrent requests;
 * all per-request state lives in locals and request attributes.
 */
@Controller
@RequestMapping("positions")
public class PositionController {

    /**
     * Runs Hibernate DetachedCriteria queries; used only by getAllIlike, for both the count and
     * the page.
     */
    @Autowired
    private PositionFinder positionFinder;
    @Autowired
    private StructureService structureService;
    @Autowired
    private UserService userService;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private ExportService exportService;

    @Autowired
    private RoleService roleService;

    /**
     * Resolves message keys into user-facing text for exception messages, export column headers
     * and the export title.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Returns one page of positions matching the optional filters, as DTOs, together with the
     * total match count. A failure is always audited, but a success is audited only when isSearch
     * is true; since isSearch is a primitive boolean, Spring binds a missing parameter as false.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<StructurePositionDto> getPositions(HttpServletRequest request,
                                                            @RequestParam(required = false) String name,
                                                            @RequestParam(required = false) String symbol,
                                                            @RequestParam(required = false) String overName,
                                                            @RequestParam(required = false) String overSymbol,
                                                            @RequestParam(required = false) String orgName,
                                                            @RequestParam(required = false) String orgSymbol,
                                                            @RequestParam(required = false) Long role,
                                                            @RequestParam(required = false) String userName,
                                                            @RequestParam(required = false) Integer start,
                                                            @RequestParam(required = false) Integer limit,
                                                            @RequestParam(required = false, defaultValue = "name") String sortBy,
                                                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                                                            @RequestParam(required = false) boolean isSearch) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEARCH_POSITION);
        // Only four of the filters are audited, and nulls become empty strings because Guava's
        // ImmutableMap.of throws on null values; e.g. a request with only symbol=AB records
        // positionName as "".
        auditBuilder.params(ImmutableMap.of("positionName", StringUtils.defaultString(name),
                "positionSymbol", StringUtils.defaultString(symbol),
                "positionHigherPosition", StringUtils.defaultString(overName),
                "positionOrganizationalUnit", StringUtils.defaultString(orgName)));
        // The lambda is handed to the rights check, which decides when to run it; this overload of
        // buildFailure receives the request itself.
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        CountedResult<Position> positions;
        try {
            positions = structureService.getPositions(name, symbol, overName, overSymbol,
                    orgName, orgSymbol, role, userName, Pagination.create(new Sorter(sortBy, sortDirection), start, limit));
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        if (isSearch) {
            request.setAttribute("audit", auditBuilder.buildSuccess());
        }
        // The total comes from the service result rather than from the size of the mapped list, so
        // clients paging with start and limit still see the overall number of matches.
        List<StructurePositionDto> positionDtos = positions.getData().stream().map(StructurePositionDto::from).collect(Collectors.toList());
        return new CountedResult<>(positions.getTotal(), positionDtos);
    }

    /**
     * Creates a position from the request body, resolves its higher position and organizational
     * unit, validates and persists it, then attaches any given roles. Responds 201 with a
     * successful RestResult.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public RestResult addPosition(HttpServletRequest request,
                                  @RequestBody AddPositionDto position)
            throws PositionAlreadyExistException, EmptyPropertyException, PositionNotFoundException {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_POSITION);
        // Audit params are built before the rights check and outside the try block, so a null name
        // or symbol in the body makes ImmutableMap throw here and no failure audit is stored.
        Map<String, Object> params = initAddPositionAuditParams(position);
        auditBuilder.params(params);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        try {
            // Name and symbol are trimmed before validation, so "  Clerk " is stored as "Clerk"; a
            // null name or symbol throws inside the try and is audited as a failure.
            Position newPosition = new Position(position.getPositionName().trim(), position.getPositionSymbol().trim());
            addDirectorAndOrganizationalUnit(position, newPosition);
            // Validation runs on the fully assembled position, after references are resolved, and
            // before any write.
            structureService.validatePosition(newPosition);
            Long positionId = structureService.createPosition(newPosition);
            // The id exists only after createPosition returns, so a new map that combines the
            // earlier params with the id is handed to the builder.
            Map<String, Object> allParams = updateAddPositionIdAuditParams(params, positionId);
            auditBuilder.params(allParams);
            // Roles are attached only when the list is non-null and non-empty; an empty list skips
            // both the role write and the role audit fields.
            if (!Objects.isNull(position.getRolesId()) && position.getRolesId().size() != 0) {
                List<Long> roleIds = position.getRolesId();
                roleService.addRoles(positionId, roleIds);
                // Each role id triggers its own getRole lookup, purely to record role names in the
                // audit.
                auditBuilder.params(updateAddPositionRolesAuditParams(allParams, roleIds.stream()
                        .map(roleId -> roleService.getRole(roleId))
                        .collect(Collectors.toList())));
            }
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Returns a new immutable map: the given params plus role ids joined with ";" and role names
     * joined with ", ". Roles 3 "Reader" and 7 "Editor" give "3;7" and "Reader, Editor".
     * ImmutableMap's build throws on duplicate keys, so params must not already contain either
     * role key.
     */
    private Map<String, Object> updateAddPositionRolesAuditParams(Map<String, Object> params, List<Role> roles) {
        return ImmutableMap.<String, Object>builder()
                .putAll(params)
                .put("positionRoles", roles.stream().map(role -> String.valueOf(role.getId())).collect(Collectors.joining(";")))
                .put("positionRolesName", roles.stream().map(Role::getRoleName).collect(Collectors.joining(", ")))
                .build();
    }

    /**
     * Copies params and adds "positionId"; a null id would make ImmutableMap's put throw
     * NullPointerException.
     */
    private Map<String, Object> updateAddPositionIdAuditParams(Map<String, Object> params, Long positionId) {
        return ImmutableMap.<String, Object>builder()
                .putAll(params)
                .put("positionId", (positionId))
                .build();
    }

    /**
     * Builds the initial audit map for a new position. The references are looked up by id, and
     * each is recorded as its id plus a "symbol - name" label, so a unit with symbol "HR" and name
     * "Staff" gives "HR - Staff". A missing or unresolved reference gives empty strings.
     */
    private Map<String, Object> initAddPositionAuditParams(AddPositionDto position) {
        Position higherPosition = null;
        OrganizationalUnit organizationalUnit = null;
        if (Objects.nonNull(position.getHigherPositionId())) {
            // If the lookup yields null for an unknown id, the ternaries below fall back to empty
            // strings instead of failing.
            higherPosition = structureService.getPosition(position.getHigherPositionId());
        }
        if (Objects.nonNull(position.getOrganizationalUnitId())) {
            organizationalUnit = structureService.getOrganizationalUnit(position.getOrganizationalUnitId());
        }

        String higherPositionId = higherPosition != null ? String.valueOf(higherPosition.getId()) : "";
        String organizationalUnitId = organizationalUnit != null ? String.valueOf(organizationalUnit.getId()) : "";
        String organizationalUnitName = organizationalUnit != null ? organizationalUnit.getSymbol() + " - " + organizationalUnit.getName() : "";
        String higherPositionName = higherPosition != null ? higherPosition.getSymbol() + " - " + higherPosition.getName() : "";

        return ImmutableMap.<String, Object>builder()
                .put("positionName", position.getPositionName())
                .put("positionSymbol", position.getPositionSymbol())
                .put("positionHigherPosition", higherPositionId)
                .put("positionHigherPositionName", higherPositionName)
                .put("positionOrganizationalUnit", organizationalUnitId)
                .put("positionOrganizationalUnitName", organizationalUnitName)
                .build();
    }


    /**
     * Replaces a position's name, symbol, higher position and organizational unit, while keeping
     * its id, holder user and existing roles. An unknown id is audited as a failure and answered
     * with 404 through the PositionNotFoundException handler.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResult changePosition(HttpServletRequest request, @PathVariable Long id, @RequestBody AddPositionDto positionDto)
            throws PositionNotFoundException, PositionAlreadyExistException {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_POSITION);
        Map<String, Object> idParam = updatePositionIdAuditParams(id);
        auditBuilder.params(idParam);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        // The extra "organizationalUnit" and "higherPosition" arguments accompany this load
        // because updatePositionAuditParams reads both associations of the old position.
        Position oldPosition = structureService.getPosition(id, "organizationalUnit", "higherPosition");
        if (Objects.isNull(oldPosition)) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new PositionNotFoundException(messageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje"));
        }
        // Runs only after the existence check, because it dereferences oldPosition to record old
        // and new values.
        auditBuilder.params(updatePositionAuditParams(positionDto, oldPosition, idParam));
        try {
            // The current role ids are captured before changePosition, so they can be reattached
            // afterwards; the rolesId in the request body is not read by this method.
            List<Long> positionRoles = roleService.getRolesForPosition(id, "roleId", SortDirection.ASC).stream().map(Role::getId)
                    .collect(Collectors.toList());
            // A fresh Position is built instead of mutating oldPosition; the id and user are
            // copied so the update targets the same row and keeps its holder. Higher position and
            // unit are set only when their ids are given.
            Position position = new Position(positionDto.getPositionName().trim(), positionDto.getPositionSymbol().trim());
            position.setId(id);
            position.setUser(oldPosition.getUser());
            addDirectorAndOrganizationalUnit(positionDto, position);
            structureService.changePosition(position);
            // A position with no roles skips both calls; otherwise all roles are detached and the
            // same ids are added back in ascending roleId order.
            if (positionRoles.size() > 0) {
                roleService.detachAllRoles(id);
                roleService.addRoles(id, positionRoles);
            }
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Builds "old;new" audit values for name, higher position and unit, while the symbol uses " >
     * ", e.g. "Clerk;Senior Clerk" and "CL > SCL". Plain concatenation turns a null new name into
     * the text "null" rather than throwing.
     */
    private Map<String, Object> updatePositionAuditParams(AddPositionDto positionDto, Position oldPosition, Map<String, Object> idParam) {
        OrganizationalUnit orgUnit = null;
        Position higherPosition = null;
        if (!Objects.isNull(positionDto.getOrganizationalUnitId())) {
            orgUnit = structureService.getOrganizationalUnit(positionDto.getOrganizationalUnitId());
        }
        if (!Objects.isNull(positionDto.getHigherPositionId())) {
            higherPosition = structureService.getPosition(positionDto.getHigherPositionId());
        }

        String oldOrgUnitName = oldPosition.getOrganizationalUnit() != null ? oldPosition.getOrganizationalUnit().getSymbol() + " - " + oldPosition.getOrganizationalUnit().getName() : "";
        String oldHigherPositionName = oldPosition.getHigherPosition() != null ? oldPosition.getHigherPosition().getSymbol() + " - " + oldPosition.getHigherPosition().getName() : "";
        String higherPositionName = higherPosition != null ? higherPosition.getSymbol() + " - " + higherPosition.getName() : "";
        String orgUnitName = orgUnit != null ? orgUnit.getSymbol() + " - " + orgUnit.getName() : "";

        return ImmutableMap.<String, Object>builder()
                .putAll(idParam)
                .put("positionName", oldPosition.getName() + ";" + positionDto.getPositionName())
                .put("positionSymbol", oldPosition.getSymbol() + " > " + positionDto.getPositionSymbol())
                .put("positionHigherPosition", oldHigherPositionName + ";" + higherPositionName)
                .put("positionOrganizationalUnit", oldOrgUnitName + ";" + orgUnitName)
                .build();
    }

    /**
     * Wraps the id as a string under "positionId", e.g. 42 becomes "42"; changePosition merges
     * every later audit map on top of this one.
     */
    private Map<String, Object> updatePositionIdAuditParams(Long id) {
        return ImmutableMap.<String, Object>builder()
                .put("positionId", StringUtils.defaultString(String.valueOf(id)))
                .build();
    }

    /**
     * Sets each reference only when its id is present; a lookup that returns null for an unknown
     * id is set as null on the position.
     */
    private void addDirectorAndOrganizationalUnit(AddPositionDto positionDto, Position position) {
        if (!Objects.isNull(positionDto.getHigherPositionId())) {
            position.setHigherPosition(structureService.getPosition(positionDto.getHigherPositionId()));
        }

        if (!Objects.isNull(positionDto.getOrganizationalUnitId())) {
            position.setOrganizationalUnit(structureService.getOrganizationalUnit(positionDto.getOrganizationalUnitId()));
        }

    }

    /**
     * Deletes a position after detaching its roles. The audit map is a mutable HashMap, so the
     * name and symbol can be added once the position is known to exist.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deletePosition(HttpServletRequest request, @PathVariable Long id) throws PositionNotFoundException {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_POSITION);
        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("positionId", id);
        auditBuilder.params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        Position positionToDelete = structureService.getPosition(id);
        if (Objects.isNull(positionToDelete)) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new PositionNotFoundException(messageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje"));
        }
        // The audited name comes from the translation service's NAME field, not from the entity's
        // name property.
        auditParams.put("positionName", structureService.getPositionTranslation(positionToDelete.getId(), TranslatedFieldType.NAME));
        auditParams.put("positionSymbol", positionToDelete.getSymbol());
        // Passed to the builder again after mutation, so the failure or success record includes
        // name and symbol.
        auditBuilder.params(auditParams);
        try {
            // Roles are detached before the position is deleted, so no role link is left pointing
            // at a removed position.
            roleService.detachAllRoles(id);
            structureService.deletePosition(id);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Streams the positions that match the same filters as getPositions as a file download in the
     * requested format. It passes null start and limit to Pagination and records no audit, since
     * the rights callback is empty.
     */
    @RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
    public void export(HttpServletResponse response,
                       @PathVariable String extension,
                       @RequestParam(required = false) String name,
                       @RequestParam(required = false) String symbol,
                       @RequestParam(required = false) String overName,
                       @RequestParam(required = false) String overSymbol,
                       @RequestParam(required = false) String orgName,
                       @RequestParam(required = false) String orgSymbol,
                       @RequestParam(required = false) Long role,
                       @RequestParam(required = false) String userName,
                       @RequestParam(required = false, defaultValue = "name") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<StructurePositionDto> positionDtos = structureService.getPositions(name, symbol, overName, overSymbol,
                orgName, orgSymbol, role, userName,
                Pagination.create(new Sorter(sortBy, sortDirection), null, null)).getData().stream()
                .map(StructurePositionDto::from)
                .collect(Collectors.toList());

        // Each column receives the whole DTO list and an extractor; a missing higher position,
        // unit or user yields an empty cell, and roles are joined with ",".
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(messageHelper.getMessage("Nazwa"), positionDtos, StructurePositionDto::getPositionName),
                buildExportColumn(messageHelper.getMessage("Symbol"), positionDtos, StructurePositionDto::getPositionSymbol),
                buildExportColumn(messageHelper.getMessage("Stanowisko_nadrzedne"), positionDtos,
                        structurePositionDto -> !Objects.isNull(structurePositionDto.getHigherPosition()) ?
                                structurePositionDto.getHigherPosition().getSymbol() + " - " + structurePositionDto.getHigherPosition().getName() : ""),
                buildExportColumn(messageHelper.getMessage("Jednostka_organizacyjna"), positionDtos,
                        structurePositionDto -> !Objects.isNull(structurePositionDto.getOrganizationalUnit()) ?
                                structurePositionDto.getOrganizationalUnit().getSymbol() + " - " + structurePositionDto.getOrganizationalUnit().getName() : ""),
                buildExportColumn(messageHelper.getMessage("Role"), positionDtos,
                        structurePositionDto -> structurePositionDto.getRoles().size() != 0 ?
                                structurePositionDto.getRoles().stream().map(RoleDto::getRoleId).collect(Collectors.joining(",")) : ""),
                buildExportColumn(messageHelper.getMessage("Uzytkownik"), positionDtos,
                        structurePositionDto -> !Objects.isNull(structurePositionDto.getUser()) ? structurePositionDto.getUser().getUserName() : "")
        );
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Positions")).columns(columns).build();
        // The path segment is upper-cased and matched against ExportExtension constants; an
        // unknown value makes valueOf throw IllegalArgumentException before any header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        // Headers must be set before exportService writes to the output stream; the file name is
        // "export." plus the enum's own extension string.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Shared helper so every export column is built the same way from a header, the row list and a
     * per-row string extractor.
     */
    private ExportColumn buildExportColumn(String name, List<StructurePositionDto> data,
                                           Function<StructurePositionDto, String> supplier) {
        return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();
    }

    /**
     * Pages positions that have no user and whose name and symbol contain the given texts
     * case-insensitively. Blank queries add no filter, so empty strings match every unassigned
     * position. Start and limit are required.
     */
    @ResponseBody
    @RequestMapping("available/ilike")
    public CountedResult<PositionDto> getAllIlike(@RequestParam(required = false, defaultValue = "") String nameQuery,
                                                  @RequestParam(required = false, defaultValue = "") String symbolQuery,
                                                  @RequestParam Integer start,
                                                  @RequestParam Integer limit,
                                                  @RequestParam(required = false, defaultValue = "name") String sortBy,
                                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // The count uses its own criteria instance, so the order added below never reaches the
        // count query.
        long count = positionFinder.count(createPositionsCriteria(nameQuery, symbolQuery, true));

        DetachedCriteria criteria = createPositionsCriteria(nameQuery, symbolQuery, true);
        // sortBy is used directly as the Hibernate property name, so it has to name a mapped
        // property of Position.
        criteria.addOrder(sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy));

        // Each row's displayed name is fetched from the translation service, one call per position
        // in the page.
        List<PositionDto> positions = positionFinder.findByCriteria(criteria, start, limit).stream()
                .map(position -> PositionDto.builder()
                        .id(position.getId())
                        .name(structureService.getPositionTranslation(position.getId(), TranslatedFieldType.NAME))
                        .symbol(position.getSymbol())
                        .build())
                .collect(Collectors.toList());

        return new CountedResult<>(count, positions);
    }

    /**
     * Combines ANYWHERE ilike matches on trimmed name and symbol with an "is null" check on user.
     * With isUserNull false the criteria is returned with no restrictions at all, not even the
     * text filters.
     */
    private DetachedCriteria createPositionsCriteria(String nameQuery, String symbolQuery, boolean isUserNull) {
        DetachedCriteria criteria = DetachedCriteria.forClass(Position.class);

        Junction and = Restrictions.conjunction();
        if (StringUtils.isNotBlank(nameQuery)) {
            and.add(Restrictions.ilike("name", nameQuery.trim(), MatchMode.ANYWHERE));
        }
        if (StringUtils.isNotBlank(symbolQuery)) {
            and.add(Restrictions.ilike("symbol", symbolQuery.trim(), MatchMode.ANYWHERE));
        }
        if (isUserNull) {
            criteria.add(and);
            criteria.add(Restrictions.isNull("user"));
        }
        return criteria;
    }

    /**
     * Makes the given user the holder of the position and audits the user name and position name.
     * It answers 200 with no body.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "assign", method = RequestMethod.POST)
    public void assignUserToPosition(HttpServletRequest request, @RequestParam Long userId, @RequestParam Long positionId) {
        // Both entities are loaded before the rights check because their names feed the audit
        // params.
        User user = userService.getUser(userId, "groups");
        Position position = structureService.getPosition(positionId);
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ASSIGN_POSITION_TO_USER)
                .params(ImmutableMap.of(
                        "userId", user.getUserName(),
                        "positionName", position.getName())
                );
        // Unlike the other handlers, this callback stores the failure audit on the request itself.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
        try {
            // The service is addressed by user name, not by the userId parameter.
            structureService.addPositionToUser(user.getUserName(), positionId);
            request.setAttribute("audit", builder.buildSuccess());
        } catch (Exception ex) {
            request.setAttribute("audit", builder.buildFailure());
            throw ex;
        }
    }

    /**
     * Removes the user from the position and audits the position name and the former holder's user
     * name.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "detach", method = RequestMethod.POST)
    public void detachUserFromPosition(HttpServletRequest request, @RequestParam Long positionId) {
        // Loaded with "user" because the audit records the holder's user name; a missing position
        // or holder yields empty strings rather than an exception at this point.
        Position position = structureService.getPosition(positionId, "user");
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DETACH_POSITION)
                .params(ImmutableMap.of(
                        "positionName", position != null ? StringUtils.defaultString(position.getName()) : "",
                        "userId", position != null && position.getUser() != null ? StringUtils.defaultString(position.getUser().getUserName()) : ""
                ));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
        try {
            structureService.detachPositionFromUser(positionId);
            request.setAttribute("audit", builder.buildSuccess());
        } catch (Exception ex) {
            request.setAttribute("audit", builder.buildFailure());
            throw ex;
        }

    }

    /**
     * Returns the user's positions as DTOs ordered by name through the collator from
     * CollatorInstance, not by plain String ordering.
     */
    @ResponseBody
    @RequestMapping("user")
    public List<PositionDto> getPositionsFromUser(@RequestParam Long userId) {
        return userService.getUser(userId, "positions")
                .getPositions()
                .stream()
                .map(PositionDto::fromDomain)
                .sorted(Comparator.comparing(PositionDto::getName, CollatorInstance.get()))
                .collect(Collectors.toList());
    }

    /**
     * Spring applies these handlers only to exceptions thrown by this controller's handler
     * methods. Here a duplicate position becomes 400 with the exception's message.
     */
    @ExceptionHandler(PositionAlreadyExistException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handlePositionAlreadyExistException(PositionAlreadyExistException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * An EmptyPropertyException is answered with status 206 and its message, in an unsuccessful
     * RestResult.
     */
    @ExceptionHandler(EmptyPropertyException.class)
    @ResponseStatus(HttpStatus.PARTIAL_CONTENT)
    @ResponseBody
    public RestResult handleEmptyPropertyException(EmptyPropertyException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Answers 404 with the message the handlers put into PositionNotFoundException.
     */
    @ExceptionHandler(PositionNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public RestResult handlePositionNotFoundException(PositionNotFoundException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Answers 403 with a fixed localized message; the exception's own message is not passed on.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
