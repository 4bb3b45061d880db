/*
 * Restricts what anonymous users may request. If the session's username maps to an anonymous user,
 * the request may only reach whitelisted paths, and it is refused if the path also matches the
 * blacklist. Each path within the application is compared against the list entries, where a
 * trailing asterisk means a prefix match. For the archive document display path, a document class
 * request also needs an archive right on that class. Requests with no session username, and
 * requests from non-anonymous users, pass through unchanged.
 */
package com.valdador.pwfl.web.filter;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.filter.urllist.UrlListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class AnonymousUserFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AnonymousUserFilter.class);

    /**
     * Paths that anonymous users may reach. Only the first matching entry is used, and it is what
     * isActionPermitted receives.
     */
    private static final List<UrlListItem> WHITELIST = new ArrayList<UrlListItem>() {
        {
            add(UrlListItem.basicUrlItem("/UserDashboard.do"));
            add(UrlListItem.basicUrlItem("/CreateProcess.do"));
            add(UrlListItem.basicUrlItem("/ProcesActivity.do"));
            add(UrlListItem.basicUrlItem("/ViewProcessesToStart.do"));
            add(UrlListItem.basicUrlItem("/Login.do"));
            add(UrlListItem.basicUrlItem("/LoginManual.do"));
            add(UrlListItem.basicUrlItem("/Logout.do"));
            add(UrlListItem.basicUrlItem("/ShowGadget.do"));
            add(UrlListItem.basicUrlItem("/ShowUserDefaultView.do"));
            add(UrlListItem.basicUrlItem("/default.do"));
            add(UrlListItem.basicUrlItem("/"));
            add(UrlListItem.basicUrlItem("/com.talrarex.servlet.GetDataChooserContentServlet.customServlet"));
            add(UrlListItem.basicUrlItem("/ShowFile.do"));
            add(UrlListItem.basicUrlItem("/ShowDocumentInformation.do"));
            add(UrlListItem.basicUrlItem("/WorkflowViews.do"));
            add(UrlListItem.basicUrlItem("/NewAdvanceProcessSearchView.do"));
            add(UrlListItem.basicUrlItem("/SearchAdvanceUserView.do"));
            add(UrlListItem.basicUrlItem("/ShowWorkListAction.do"));
            add(UrlListItem.basicUrlItem("/CUF.ImportDTFromExcel.customServlet"));
            add(UrlListItem.basicUrlItem("/CUF.ExportDTToExcel.customServlet"));
            add(UrlListItem.basicUrlItem("/com.talrarex.servlet.DocumentInformationServlet.customServlet"));
            add(UrlListItem.basicUrlItem("/api/*"));
            add(UrlListItem.basicUrlItem("/plugin/*"));
            add(UrlListItem.basicUrlItem("/style/*"));
            add(UrlListItem.basicUrlItem("/resources/*"));
            add(UrlListItem.basicUrlItem("/scripts/*"));
            add(UrlListItem.basicUrlItem("/ShowDocumentFromArchive.do"));
        }
    };

    private static final List<UrlListItem> BLACKLIST = new ArrayList<UrlListItem>() {
        {
            add(UrlListItem.basicUrlItem("/api/activities/advanced/my/*"));
        }
    };

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        // getSession() creates a session when none exists, so a first request gets an empty
        // session with no username and passes through.
        HttpSession session = httpServletRequest.getSession();
        String username = (String) session.getAttribute("username");

        // Only sessions whose username has anonymous cached user info go through the list checks.
        if (username != null && UserInfoCache.get().get(username).isAnonymous()) {
            UrlPathHelper pathHelper = new UrlPathHelper();
            // The path excludes the context path and the query string, so entries like /Login.do
            // match wherever the application is deployed.
            String requestUrl = pathHelper.getPathWithinApplication(httpServletRequest);
            Optional<UrlListItem> whiteListItem = getWhiteListItem(requestUrl);
            // A missing whitelist match and a failed permission check both lead to the same 400
            // Access Denied response below.
            if (whiteListItem.isPresent() && isActionPermitted(whiteListItem.get(), httpServletRequest, username)) {

                Optional<UrlListItem> blackListItem = getBlackListItem(requestUrl);
                // The blacklist is checked only after a whitelist match, so it overrides the
                // whitelist.
                if (blackListItem.isPresent()) {
                    ((HttpServletResponse) servletResponse ).setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    // The chain is not continued, so no later filter or servlet handles the
                    // request.
                    servletResponse.getWriter().write("Access Denied ");
                } else {
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            } else {
                ((HttpServletResponse) servletResponse ).setStatus(HttpServletResponse.SC_BAD_REQUEST);
                servletResponse.getWriter().write("Access Denied ");
            }

        } else {
            // Non-anonymous users and sessions without a username continue down the chain with no
            // checks.
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Only document class requests to the archive display path get an extra check. Any other
     * whitelisted path, any other type, or a blank objectName is allowed. SneakyThrows lets
     * service or right-check exceptions escape without a throws clause, and the catch rethrows
     * them unchanged.
     */
    @lombok.SneakyThrows
    private boolean isActionPermitted(UrlListItem whiteListItem, HttpServletRequest httpServletRequest, String username) {
        try {
            if (whiteListItem.getUrl().startsWith("/ShowDocumentFromArchive.do")) {
                String type = httpServletRequest.getParameter("type");
                if ("docclass".equals(type)) {
                    String documentClassName = httpServletRequest.getParameter("objectName");
                    if (StringUtils.isNotBlank(documentClassName)) {
                        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
                        DocumentClass documentClass = documentClassService.getDocumentClass(documentClassName, new String[0]);
                        // Builds the right path for this document class under the archive document
                        // class tree and checks it for this username, passing both flags as false.
                        int permission = Authorization.checkRight(
                                RightTreeBuilder.builder().system().archive().docClasses().custom(documentClass.getId()).build(),
                                username,
                                false,
                                false);
                        // Check results 0 and 1 admit the request; any other result refuses it
                        // with the 400 response in doFilter.
                        return permission == 0 || permission == 1;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    private Optional<UrlListItem> getWhiteListItem(String url) {
        return getListItem(url, WHITELIST);
    }

    private Optional<UrlListItem> getBlackListItem(String url) {
        return getListItem(url, BLACKLIST);
    }

    /**
     * The same matcher serves both lists. It returns the first entry, in list order, whose pattern
     * fits the path, or an empty Optional when none does.
     */
    private Optional<UrlListItem> getListItem(String url, List<UrlListItem> list) {
        return list.stream()
                .filter(item -> isUrlOnWhitelist(item.getUrl(), url))
                .findFirst();
    }

    private boolean isUrlOnWhitelist(String whitelistUrl, String url) {
        if (whitelistUrl.endsWith("*")) {
            return url.startsWith(whitelistUrl.substring(0, whitelistUrl.length() - 1));
        } else {
            return url.equals(whitelistUrl);
        }
    }

    /**
     * No configuration is read, because both lists are fixed when the class is loaded.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {

    }
}
