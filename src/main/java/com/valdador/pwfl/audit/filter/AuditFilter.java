/*
 * Servlet filter that wraps each request in audit logging. doFilter derives a URL key from the
 * servlet path or the URI and asks AuditCreator for an audit. When it gets one, processUrlAudit
 * times the rest of the chain, fills in success and extra parameters from request attributes that
 * downstream code set, and logs the audit. When it gets none, processManualAudit runs the chain
 * and then logs every AuditWrapper that downstream code left in the "audit" and "audits"
 * attributes. The three URL patterns are static and are set only in init, so init must run before
 * any request is filtered.
 */
package com.valdador.pwfl.audit.filter;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.request.AuditCreator;
import com.valdador.pwfl.audit.request.RequestParamsAnalyzer;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuditFilter implements Filter  {
    
    public static Logger log = Logger.getLogger( AuditFilter.class );
    
    private static Pattern actionPattern;
    private static Pattern restPattern;
    private static Pattern customServletPattern;
    
    private final String DEFAULT_URL = "NONE";
    private final String XHR_HEADER = "XMLHttpRequest";

    @Override
    public void init(FilterConfig conf) throws ServletException {
        // Servlet path "/process/accept.do" matches with group 1 "process/accept", which drops the
        // leading slash and the suffix.
        actionPattern = Pattern.compile("^/(.*)(.do)$");
        // Used with find, so the lazy group still runs to the end of the input from the first
        // "api/": URI "/app/api/tasks/42" yields "tasks/42".
        restPattern = Pattern.compile("api/(.+?)\\z");
        // Also used with find, starting at the first slash: "/reports.customServlet" yields
        // "reports" and "/a/b.customServlet" yields "a/b".
        customServletPattern = Pattern.compile("/(.+?)(.customServlet)$");
    }    

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The cast lets only HTTP requests through; any other ServletRequest fails here with
        // ClassCastException.
        AuditUrls auditUrl = AuditUrls.getByUrl(getAuditUrlName(httpRequest.getServletPath(), httpRequest.getRequestURI()));
        AuditCreator auditCreator = new AuditCreator();
        Audit urlAudit = auditCreator.createAudit(httpRequest, auditUrl);
        // A null audit means the URL is not audited automatically, so the request falls back to
        // audits that downstream code registers itself.
        if (urlAudit != null) {
            processUrlAudit(response, chain, httpRequest, urlAudit);
        } else {
            processManualAudit(httpRequest, response, chain);
        }
    }

    private void processUrlAudit(ServletResponse response, FilterChain chain, HttpServletRequest auditRequest, Audit urlAudit) throws IOException, ServletException {
        // Records whether the normal path already stopped the audit, so the finally block stops it
        // only once and marks it failed only when the chain threw.
        boolean auditStopped = false;
        // Parameters are captured before the chain runs, and the start time is taken after that
        // read.
        urlAudit.setAuditParams(getAuditParamsString(auditRequest));
        urlAudit.start();
        try {
            chain.doFilter(auditRequest, response);
            urlAudit.stop();
            auditStopped = true;

            // Success and the extra parameter come from attributes that handlers set during the
            // chain, so both must be read after doFilter returns.
            urlAudit.setAuditSuccess(buildAuditSuccess(auditRequest));
            addExtraParam(urlAudit, buildAuditExtraParam(auditRequest));
            verifyAuditType(urlAudit, auditRequest);
        } finally {
            if (!auditStopped) {
                urlAudit.stop();
                urlAudit.setAuditSuccess(false);
            }
            try {
                // Logging errors are caught here so that, when the chain threw, its exception
                // still propagates instead of being replaced.
                if (shouldLogAudit(urlAudit, (HttpServletResponse) response)) {
                    urlAudit.log();
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }
    
    @Override
    public void destroy() {
    }
    
    /**
     * Tries the three patterns in order and returns the first hit: the .do and custom-servlet
     * patterns test the servlet path, and the REST pattern tests the full request URI. With no
     * match the key is DEFAULT_URL.
     */
    private String getAuditUrlName(String actionName, String urlWithURI) {
        Matcher actionMatcher = actionPattern.matcher(actionName);
        if (actionMatcher.matches()) {
            return actionMatcher.group(1);
        }
        
        Matcher restMatcher = restPattern.matcher(urlWithURI);
        if (restMatcher.find()) {
            return formatRestAuditUrl(restMatcher.group(1));
        }
        
        Matcher customServletMatcher = customServletPattern.matcher(actionName);
        if (customServletMatcher.find()) {
            return customServletMatcher.group(1);
        }
        return DEFAULT_URL;
    }
    
    // Strips a trailing numeric id and plugin prefixes from the REST path
    private String formatRestAuditUrl(String auditUrl) {
        // "tasks/42" becomes "tasks", and since zero digits are allowed, a bare trailing slash is
        // dropped too. The next two lines then remove every segment matching the first plugin
        // pattern through its slash, and a matching final segment.
        String formattedAuditUrl = auditUrl.replaceAll("/(\\d)*\\z", "");
        formattedAuditUrl = formattedAuditUrl.replaceAll("com.valdador.plugin-(.+?)/", "");
        formattedAuditUrl = formattedAuditUrl.replaceAll("/com.suncode.plugin-(.+?)\\z", "");
        return formattedAuditUrl;
    }
    
    private String getAuditParamsString(HttpServletRequest request) {
        String auditParamsString = "";
        try {
            RequestParamsAnalyzer analyzer = new RequestParamsAnalyzer();
            // Multipart bodies are not parsed; the params string stays empty but still goes
            // through format.
            if (!isMultipartContent(request)) {
                auditParamsString = analyzer.getApplicationEnctypeParamsString(request);
            } else {
                log.error("Request is of multipart type with automatic audits, skipping request parameters read.");
            }
            auditParamsString = analyzer.format(auditParamsString);
        } catch (Exception e) {
            // On failure the result is whatever was set before the throw: empty if reading failed,
            // the unformatted string if format failed.
            log.error(e.getMessage(), e);
        }
        return auditParamsString;
    }

    private boolean buildAuditSuccess(HttpServletRequest auditRequest) {
        Object auditSuccessAttr = auditRequest.getAttribute("auditSuccess");
        // A missing attribute counts as failure, so a handler must set "auditSuccess" to a Boolean
        // true for the audit to succeed.
        return auditSuccessAttr != null ? (boolean) auditSuccessAttr : false;
    }

    private String buildAuditExtraParam(HttpServletRequest auditRequest) {
        Object auditExtraParam = auditRequest.getAttribute("auditExtraParam");
        return auditExtraParam != null ? (String) auditExtraParam : "";
    }

    /**
     * Blank current params are replaced by the extra value. Otherwise the two are joined with the
     * separator, so "a=1" and "b" give "a=1@AUDIT_PARAM@b".
     */
    private void addExtraParam(Audit audit, String extraParam) {
        if (StringUtils.isBlank(audit.getAuditParams())) {
            audit.setAuditParams(extraParam);
        } else {
            audit.setAuditParams(audit.getAuditParams().concat("@AUDIT_PARAM@").concat(extraParam));
        }
    }

    private void verifyAuditType(Audit audit, HttpServletRequest request) {
        try {
            // valueOf throws for an unknown or null type name; the catch logs it and leaves the
            // type unchanged. Only a process search whose request sets "activitiesSearch" to
            // "true", in any case, is switched to an activity search.
            switch (AuditTypes.valueOf(audit.getAuditType())) {
                case AUDIT_SEARCH_PROCESSES:
                    String activitiesSearch = (String) request.getAttribute("activitiesSearch");
                    if (activitiesSearch != null && activitiesSearch.equalsIgnoreCase("TRUE")) {
                        audit.changeAuditType(AuditTypes.AUDIT_SEARCH_ACTIVITIES);
                    }
                    break;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    private boolean shouldLogAudit(Audit audit, HttpServletResponse response) {
        // Auto-logout audits are logged only when the response status is 401; every other audit
        // type is always logged.
        boolean shouldLog = true;
        if (isAutoLogoutAudit(audit)) {
            shouldLog = (response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED);
        }
        return shouldLog;
    }

    private boolean isAutoLogoutAudit(Audit audit) {
        return (AuditTypes.getByName(audit.getAuditType()).equals(AuditTypes.AUDIT_AUTO_LOG_OUT));
    }

    private void processManualAudit(HttpServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // One start and stop time around the whole chain is shared by every manual audit of this
        // request. If the chain throws, getAudits is never reached and no manual audit is logged.
        Long started = new Date().getTime();
        chain.doFilter(request, response);
        Long stopped = new Date().getTime();
        getAudits(request).forEach(auditWrapper -> {
            Audit audit = Audit.create(auditWrapper);
            audit.setAuditStarted(started);
            audit.setAuditStopped(stopped);
            audit.setAuditDuration(stopped - started);
            // An empty remote address and an empty user id both fall back to
            // ManualAuditBuilder.UNKNOWN.
            audit.setIpAddress(StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN));
            String sessionUserId = null;
            // getSession(false) avoids creating a session just to read the user; a non-blank
            // session "username" overrides the user id the wrapper carried.
            if ( request.getSession(false) != null ) {
                sessionUserId = (String) request.getSession().getAttribute("username");
            }
            String userId = StringUtils.isBlank(sessionUserId) ? audit.getUserId() : sessionUserId;
            audit.setUserId(StringUtils.defaultIfEmpty(userId, ManualAuditBuilder.UNKNOWN));
            audit.setThreadId(Thread.currentThread().getName());
            try {
                audit.log();
            } catch (Exception ex) {
                log.error("Problem with logging audit " + audit.getAuditType(), ex);
            }
        });
    }
    
    private List<AuditWrapper> getAudits(HttpServletRequest request) {
        // The single "audit" attribute comes first, then the entries of "audits"; there is no
        // deduplication, so a wrapper placed in both is logged twice.
        List<AuditWrapper> audits = new ArrayList<>();
        AuditWrapper audit = getSingleAudit(request);
        if (audit != null) {
            audits.add(getSingleAudit(request));
        }
        audits.addAll(getMultipleAudits(request));
        return audits;
    }
    
    private AuditWrapper getSingleAudit(HttpServletRequest request) {
        Object auditWrapperAttribute = request.getAttribute("audit");
        if (auditWrapperAttribute != null && auditWrapperAttribute instanceof AuditWrapper) {
            return (AuditWrapper) auditWrapperAttribute;
        }
        return null;
    }
    
    private List<AuditWrapper> getMultipleAudits(HttpServletRequest request) {
        List<AuditWrapper> audits = new ArrayList<>();
        Object auditsWrapperAttribute = request.getAttribute("audits");
        // Anything other than a List is ignored, and null or non-AuditWrapper entries inside it
        // are skipped.
        if (auditsWrapperAttribute != null && auditsWrapperAttribute instanceof List) {
            ((List) auditsWrapperAttribute).forEach((auditWrapperAttribute) -> {
                if (auditWrapperAttribute != null && auditWrapperAttribute instanceof AuditWrapper) {
                    audits.add((AuditWrapper) auditWrapperAttribute);
                }
            });
        }
        return audits;
    }
    
    private boolean isMultipartContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }
        // A case-insensitive prefix test; Locale.ENGLISH keeps lowercasing independent of the
        // server's default locale.
        return contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }
    
}
