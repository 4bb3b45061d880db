/*
 * Serves a GET endpoint that compares two versions of an XPDL package and sends the result as a
 * downloadable plain-text file. The handler builds a message source for the request's locale and
 * asks XpdlDifferences for the full difference text. When no new version is given, it uses the
 * package's current internal version instead.
 */
package com.valdador.pwfl.web.controller.api.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("xpdlDifference")
public class XpdlDifferencesController {

    /**
     * Mapped to the controller's bare path. The method is void because the text is written
     * straight to the servlet output stream instead of being returned.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public void downloadDifferences(
            @RequestParam String packageId,
            @RequestParam String basePackageVersion,
            @RequestParam(required = false) String newPackageVersion,
            HttpServletResponse response) throws IOException {

        // Messages in the difference text follow the locale bound to the current request thread.
        I18N oMessage = new I18N(LocaleContextHolder.getLocale());
        XpdlDifferences diff = new XpdlDifferences(oMessage);
        String differences = diff.getAllXpdlDifferences(packageId, basePackageVersion, getNewPackageVersion(packageId, newPackageVersion));
        response.setContentType("text/plain");
        // The attachment disposition makes browsers save the output as changes.txt rather than
        // display it.
        response.setHeader("Content-Disposition", "attachment; filename=\"changes.txt\"");
        // Closing the writer at the end of the try block flushes the buffered text into the
        // response.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(response.getOutputStream())) {
            outputStreamWriter.write(differences);
        }
    }

    /**
     * Returns the requested version when it holds non-whitespace text. A null, empty or blank
     * value falls back to the internal version of the package found by packageId.
     */
    private String getNewPackageVersion(String packageId, String newPackageVersion) {
        if (StringUtils.isNotBlank(newPackageVersion)) {
            return newPackageVersion;
        } else {
            return XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
        }
    }

}
