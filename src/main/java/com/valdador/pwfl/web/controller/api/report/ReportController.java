/*
 * Exposes a GET endpoint that streams a stored report to the HTTP response as a file download. It
 * runs three checks in order: the current user's permission for the report id, then the requested
 * file format, then the report lookup done inside the export service. Each failed check returns
 * its own status: 403, 400 or 404.
 */
package com.valdador.pwfl.web.controller.api.report;

import com.talrarex.util.reports.ReportPermissions;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.report.export.ReportExportService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "report")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ReportController {

    private final static Logger log = LoggerFactory.getLogger(ReportController.class);
    private final ReportExportService reportExportService;

    @ResponseBody
    @RequestMapping(value = "{reportId}/export/{extension}", method = RequestMethod.GET)
    public ResponseEntity<?> exportReport(HttpServletResponse response, @PathVariable Long reportId, @PathVariable String extension) throws IOException {
        String username = UserContext.current().getUser().getUserName();
        if (!ReportPermissions.reportPermissions(username, String.valueOf(reportId))) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }
        ExportExtension exportExtension;
        try {
            // Upper-casing lets "pdf" or "Pdf" match the enum constant PDF; an unknown name throws
            // IllegalArgumentException, which becomes 400.
            exportExtension = ExportExtension.valueOf(extension.toUpperCase());
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        try {
            String fileName = "raport." + exportExtension.getExtension();
            // The headers are set before the output stream is handed to the export service,
            // because they cannot change once body bytes have been sent.
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
            reportExportService.exportReport(reportId, exportExtension, response.getOutputStream());
            // The file bytes have already been written directly to the servlet response by this
            // point; this entity only carries the status.
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (ReportNotFoundException e) {
            log.info(e.getMessage(), e);
            // The exception message is sent back as the 404 body.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        }
    }

}
