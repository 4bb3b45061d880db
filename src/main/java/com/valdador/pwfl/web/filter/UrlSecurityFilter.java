package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.util.Exceptions;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class UrlSecurityFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(UrlSecurityFilter.class);

    /**
     * Parameter names whose values are treated as redirect targets; getRedirects gathers the
     * values of both keys, in this order.
     */
    private static final List<String> REDIRECT_KEYS = new ArrayList<>(Arrays.asList("redirect", "redirectUrl"));

    /**
     * Each entry pairs a path pattern with parameter names exempt from the "${" check and the HTTP
     * methods the exemption covers. An empty parameter list exempts every parameter, and an empty
     * method list allows any method. getWhiteListItem takes the first match, so order matters when
     * patterns overlap.
     */
    private static final List<WhiteListItem> WHITELIST = new ArrayList<WhiteListItem>() {{
        add(new WhiteListItem("/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet",
                Arrays.asList("records"),
                new ArrayList<>()));
        add(new WhiteListItem("/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet",
                Arrays.asList("password"),
                new ArrayList<>()));
        add(new WhiteListItem("/Login.do",
                Arrays.asList("password"),
                new ArrayList<>()));
        // The trailing "*" matches any path containing "/api/datasources/"; e.g. a POST to
        // "/api/datasources/7" skips the check for every parameter, while a GET there gets no
        // exemption.
        add(new WhiteListItem("/api/datasources/*",
                new ArrayList<>(),
                Arrays.asList(HttpMethod.POST, HttpMethod.PUT)));
    }};

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Starts true, so non-HTTP requests and requests without parameters pass unchanged.
        boolean correctUrl = true;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // Checks run on decoded text; e.g. "%24%7B" decodes to "${" and is then caught.
            Map<String, List<String>> parameters = decodeParameters(request.getParameterMap());

            if (MapUtils.isNotEmpty(parameters)) {
                if (!areRequestParamsAcceptable(req, parameters)) {
                    correctUrl = false;
                } else {
                    // Redirect values are examined only after the "${" check has passed.
                    List<String> redirectUrls = getRedirects(parameters);
                    // A single quote in any redirect value rejects the request before any URL
                    // parsing.
                    if (unacceptableCharactersExists(redirectUrls)) {
                        correctUrl = false;
                    } else {
                        // Values with no "//", ":" or "/\" are dropped, so "/home" passes, while
                        // "//other.example/x" is kept and then fails URL parsing.
                        redirectUrls = getRedirectsWithProtocol(redirectUrls);
                        if (CollectionUtils.isNotEmpty(redirectUrls)) {
                            String domain = req.getServerName().replace("www.", "");
                            correctUrl = !unacceptableRedirectsExists(redirectUrls, domain);
                        }
                    }
                }
            }
        }

        if (correctUrl) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Access Denied ");
        }
    }

    private boolean areRequestParamsAcceptable(HttpServletRequest request, Map<String, List<String>> parameters) {
        String requestPath = getRequestPath(request);
        WhiteListItem whiteListItem = getWhiteListItem(requestPath);
        // Exemptions apply only when the path matches an entry and that entry allows the request
        // method; otherwise null is passed and every parameter is checked.
        List<String> whiteListAllowedParameters = whiteListItem != null && isHttpMethodOnWhiteList(request.getMethod(), whiteListItem.getMethods()) ? whiteListItem.getParameters() : null;
        return !unacceptableCharactersExistsInParameters(parameters, whiteListAllowedParameters);
    }

    private String getRequestPath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        // For the "/api" servlet the path info is appended, so wildcard entries can match; e.g.
        // "/api" plus "/datasources/3" gives "/api/datasources/3".
        return servletPath.equals("/api") ? (servletPath + request.getPathInfo()) : servletPath;
    }

    private List<String> getRedirects(Map<String, List<String>> parameters) {
        // Returns an empty list when neither redirect key is present.
        List<String> redirects = new ArrayList<>();
        for (String redirectKey : REDIRECT_KEYS) {
            List<String> redirectsInParam = parameters.get(redirectKey);
            if (redirectsInParam != null) {
                redirects.addAll(redirectsInParam);
            }
        }
        return redirects;
    }

    private List<String> getRedirectsWithProtocol(List<String> redirectUrls) {
        if (CollectionUtils.isNotEmpty(redirectUrls)) {
            redirectUrls = redirectUrls.stream()
                    .filter(param -> param.contains("//") || param.contains(":") || param.contains("/\\"))
                    .collect(Collectors.toList());
        }
        return redirectUrls;
    }

    private boolean unacceptableCharactersExists(List<String> redirectUrls) {
        // String.matches must match the whole value, hence the surrounding ".*"; any value
        // containing a single quote matches.
        return redirectUrls.stream().anyMatch(r -> r.matches(".*['].*"));
    }

    private boolean unacceptableRedirectsExists(List<String> redirectUrls, String serverDomain)
            throws MalformedURLException {
        boolean unacceptableRedExists = false;
        for (String redirect : redirectUrls) {
            if (!itsHttpOrHttpsProtocol(redirect)) {
                unacceptableRedExists = true;
                break;
            }

            // The same string was already parsed successfully by itsHttpOrHttpsProtocol, so this
            // constructor does not throw here.
            String redirectDomain = new URL(redirect).getHost().replaceAll("^[Ww]{3}\\.", "");
            if (!serverDomain.equalsIgnoreCase(redirectDomain)) {
                unacceptableRedExists = true;
                break;
            }
        }
        return unacceptableRedExists;
    }

    /**
     * Returns false for anything java.net.URL cannot parse, such as "//host/x" with no scheme, and
     * otherwise tests the protocol by substring.
     */
    private Boolean itsHttpOrHttpsProtocol(String redirectUrl) {
        URL url;
        try {
            url = new URL(redirectUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        return StringUtils.containsIgnoreCase(url.getProtocol(), "http") ||
                StringUtils.containsIgnoreCase(url.getProtocol(), "https");
    }

    /**
     * Keeps every key; a key with no values maps to an empty list.
     */
    private Map<String, List<String>> decodeParameters(Map<String, String[]> parameterMap)
            throws UnsupportedEncodingException {
        Map<String, List<String>> decodeParams = new HashMap<>();
        for (Map.Entry<String, String[]> param : parameterMap.entrySet()) {
            decodeParams.put(param.getKey(), new ArrayList<>());
            for (String val : param.getValue()) {
                String decodeParam = Exceptions.silent(
                        () -> {
                            // URL-decodes as UTF-8, turns backslashes into "/", then Java-escapes
                            // the result; e.g. "a%5Cb" becomes "a\b", then "a/b".
                            return StringEscapeUtils.escapeJava(URLDecoder.decode(val, "UTF-8").replace("\\", "/"));
                        },
                        () -> {
                            // The undecoded value is supplied as the alternative result if
                            // decoding throws.
                            return val;
                        });

                decodeParams.get(param.getKey()).add(decodeParam);

            }
        }
        return decodeParams;

    }

    private WhiteListItem getWhiteListItem(String url) {
        // Returns the first matching entry, or null when none match.
        return WHITELIST.stream()
                .filter(item -> isUrlOnWhitelist(item.getUrl(), url))
                .findFirst()
                .orElse(null);
    }

    private boolean isUrlOnWhitelist(String whitelistUrl, String url) {
        // A trailing "*" turns the pattern into a substring test on its prefix anywhere in the
        // path; otherwise the path must equal the pattern exactly.
        return whitelistUrl.endsWith("*") ?
                url.contains(whitelistUrl.substring(0, whitelistUrl.length() - 1)) :
                url.equals(whitelistUrl);
    }

    private boolean isHttpMethodOnWhiteList(String method, List<HttpMethod> whiteListMethods) {
        // An empty method list allows any method; otherwise the request method name is mapped to
        // the Spring enum and looked up.
        return whiteListMethods.isEmpty() || whiteListMethods.contains(HttpMethod.valueOf(method));
    }

    /**
     * Returns true at the first non-exempt parameter with any value containing "${"; with null
     * exemptions, every parameter is checked.
     */
    private boolean unacceptableCharactersExistsInParameters(Map<String, List<String>> parameters, List<String> whiteListAllowedParameters) {
        boolean unacceptableCharsExists = false;
        for (Map.Entry<String, List<String>> param : parameters.entrySet()) {
            if (!isParameterOnWhiteList(param.getKey(), whiteListAllowedParameters)
                    && param.getValue().stream().anyMatch(p -> p.contains("${"))) {
                unacceptableCharsExists = true;
                break;
            }
        }
        return unacceptableCharsExists;
    }

    private boolean isParameterOnWhiteList(String param, List<String> whiteListAllowedParameters) {
        // Null means no exemptions, an empty list exempts every parameter, and otherwise only the
        // listed names are exempt.
        return whiteListAllowedParameters != null && (whiteListAllowedParameters.contains(param) || whiteListAllowedParameters.isEmpty());
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }

    /**
     * No filter configuration is read.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
