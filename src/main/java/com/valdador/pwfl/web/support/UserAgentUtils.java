/*
 * Turns a request's User-Agent header into an ordered map of audit values, using the bitwalker
 * parser to get the operating system, browser and browser version.
 */
package com.valdador.pwfl.web.support;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAgentUtils {

    private static final Logger log = LoggerFactory.getLogger(UserAgentUtils.class);

    public static Map<String, Object> resolveUserAgentAuditParams(HttpServletRequest request) {
        String rawUserAgent = request.getHeader("User-Agent");
        // LinkedHashMap keeps the keys in insertion order: operatingSystem, browser,
        // browserVersion, then useragent.
        Map<String, Object>  params = new LinkedHashMap<>();
        // Any exception while parsing is logged and swallowed. The map then holds only the raw
        // header, so callers must not assume the parsed keys exist.
        try {
            UserAgent userAgent = UserAgent.parseUserAgentString(rawUserAgent);
            Browser browser = userAgent.getBrowser();
            Version browserVersion = userAgent.getBrowserVersion();
            OperatingSystem operatingSystem = userAgent.getOperatingSystem();

            params.put("operatingSystem", operatingSystem.getName());
            params.put("browser", browser.getName());
            // A parsed agent with no detectable version is recorded as "Unknown" instead of null.
            params.put("browserVersion", browserVersion != null ? browserVersion.getVersion() : "Unknown");
        } catch (Exception ex) {
            log.warn("Cannot parse User-Agent", ex);
        }
        // This is added outside the try, so the raw header is always present, even when it is
        // null.
        params.put("useragent", rawUserAgent);
        return params;
    }
}
