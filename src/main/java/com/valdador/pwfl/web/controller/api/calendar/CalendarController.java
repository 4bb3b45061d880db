/*
 * Endpoints under "calendar" that list, add, delete and export the calendar shares owned by the
 * current user. The owner always comes from UserContext, never from request data. Listing and
 * export both load every share for the owner and sort it in memory with DtoComparator. Listing
 * then pages the sorted list, while export writes all of it. Add and delete record audits through
 * AuditBuilder. A ServiceException thrown by these handlers becomes a 400 RestResult(false,
 * message) through the handler at the bottom.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendarShare.CalendarShareDto;
import com.valdador.pwfl.calendarShare.CalendarShareService;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
@RequestMapping("calendar")
public class CalendarController {

    @Autowired
    private CalendarShareService calendarShareService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private MessageHelperBean messageHelperBean;

    @RequestMapping(value = "shares", method = RequestMethod.GET)
    public @ResponseBody CountedResult<CalendarShareDto> getCalendarSharesForOwner(@RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit,
                                                                                   @RequestParam(required = false, defaultValue = "isGroup") String sortBy, @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) {
        // The full list is sorted before paging, so the order holds across pages, not just within
        // one. sortBy names a DTO property, and its values are compared ignoring case.
        List<CalendarShareDto> shares = calendarShareService.getCalendarSharesForOwner(UserContext.current().getUser().getUserName()).stream()
                .sorted(DtoComparator.of(CalendarShareDto.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());
        return Paginator.forAll(shares).viewPageByOffset(start, limit);
    }

    /**
     * Deletes a share only if it exists and the current user owns it. Both failing cases throw the
     * same "does not exist" ServiceException after a failed audit, so the caller gets a 400 either
     * way.
     */
    @RequestMapping(value = "shares/{id}", method = RequestMethod.DELETE)
    public @ResponseBody RestResult deleteCalendarShare(HttpServletRequest request, @PathVariable Long id) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_CALENDAR_SHARE);
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("shareId", id);
        auditBuilder.params(auditParams);
        Optional<CalendarShareDto> calendarShareOptional = calendarShareService.getCalendarShare(id);
        if (!calendarShareOptional.isPresent() || !UserContext.current().getUser().getUserName().equals(calendarShareOptional.get().getOwnerId())) {
            auditBuilder.buildFailure(request);
            throw new ServiceException(messageHelperBean.getMessage("Udostepnienie_kalendarza_o_podanym_id_nie_istnieje"));
        }
        CalendarShareDto calendarShare = calendarShareOptional.get();
        // The audit is enriched with owner, shared resource and group flag only after ownership is
        // confirmed, then the map is passed to params again.
        auditParams.put("ownerId", calendarShare.getOwnerId());
        auditParams.put("shareUserId", calendarShare.getShareResourceId());
        auditParams.put("isGroup", calendarShare.getIsGroup());
        auditBuilder.params(auditParams);
        // A failure in the service is audited and rethrown unchanged. Success is audited only
        // after the delete returns.
        try {
            calendarShareService.deleteCalendarShare(id);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    /**
     * Creates a share from the current user to the resource named in the body. The id that
     * addCalendarShare returns is added to the audit only on success.
     */
    @RequestMapping(value = "shares", method = RequestMethod.POST)
    public @ResponseBody RestResult addCalendarShare(HttpServletRequest request, @RequestBody CalendarShareDto calendarShareDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_CALENDAR_SHARE);
        Map<String, Object> auditParams = new HashMap<>();
        String userName = UserContext.current().getUser().getUserName();
        // Trimmed before comparison, so a request by "alice" that shares with " alice " is still
        // rejected as sharing with oneself.
        if (calendarShareDto.getShareResourceId().trim().equals(userName)) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(messageHelperBean.getMessage("Uzytkownik_nie_moze_sam_sobie_udostepnic_kalendarza"));
        }
        // Overwrites any ownerId sent by the client with the logged-in user.
        calendarShareDto.setOwnerId(userName);
        auditParams.put("ownerId", calendarShareDto.getOwnerId());
        auditParams.put("shareUserId", calendarShareDto.getShareResourceId());
        auditParams.put("isGroup", calendarShareDto.getIsGroup());
        try {
            Long id = calendarShareService.addCalendarShare(calendarShareDto);
            auditParams.put("shareId", id);
            auditBuilder.params(auditParams).buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.params(auditParams).buildFailure(request);
            throw e;
        }
    }

    /**
     * Same owner filter and sorting as the listing, but without paging. It writes every share as a
     * two-column file straight to the response stream.
     */
    @RequestMapping(value = "shares/export/{extension}", method = RequestMethod.GET)
    public @ResponseBody void exportCalendarShares(HttpServletResponse response, @PathVariable String extension, @RequestParam(required = false, defaultValue = "isGroup") String sortBy, @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) throws IOException {
        List<CalendarShareDto> shares = calendarShareService.getCalendarSharesForOwner(UserContext.current().getUser().getUserName()).stream()
                .sorted(DtoComparator.of(CalendarShareDto.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(messageHelperBean.getMessage("Grupa"), shares, calendarShareDto -> messageHelperBean.getMessage(calendarShareDto.getIsGroup().toString().toLowerCase())),
                buildExportColumn(messageHelperBean.getMessage("Uzytkownik_grupa"), shares, CalendarShareDto::getShareResourceId)
        );
        ExportModel model = ExportModel.builder()
                .title(messageHelperBean.getMessage("Udostepnienia_kalendarza"))
                .columns(columns)
                .build();

        // The path value is upper-cased to match the enum constant. An unknown extension makes
        // Enum.valueOf throw IllegalArgumentException, which the ServiceException handler below
        // does not catch.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download name is always "export." followed by the enum's getExtension value.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * The supplier maps each share to the text of its cell in this column.
     */
    private ExportColumn buildExportColumn(String name, List<CalendarShareDto> data, Function<CalendarShareDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }

    /**
     * Handles only ServiceException thrown by this controller's handlers. It returns 400 with
     * RestResult(false, message) instead of an error page.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public @ResponseBody RestResult handleServiceException(ServiceException e) {
        return new RestResult(false, e.getMessage());
    }
}
