/*
 * Turns responses into JSONP when the request carries a callback parameter that looks like a
 * dotted JavaScript name. Downstream output and status are captured in a ResponseWrapper and then
 * written to the real stream between "callback(" and ");". For example, callback=app.load with
 * body {"a":1} yields app.load({"a":1});. A non-200 result is replaced by a JSON ErrorMsg holding
 * the captured body and status.
 */
package com.valdador.pwfl.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.web.jsonp.ResponseWrapper;
import com.valdador.pwfl.web.util.ErrorMsg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JsonpCallbackFilter implements Filter {

    private static Logger log = Logger.getLogger(JsonpCallbackFilter.class);

    // Dopuszczalne tylko nazwy funkcji JavaScript
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) resp;
        String callback = req.getParameter("callback");
        // A blank or non-matching callback, such as "1cb" or "cb()", skips wrapping entirely and
        // the response passes through unchanged.
        if (StringUtils.isNotBlank(callback) && CALLBACK_PATTERN.matcher(callback).matches()) {
            log.info("Zapytanie JSONP. callback: "+callback);
            // Pobranie strumienia do odpowiedzi
            OutputStream out = httpResponse.getOutputStream();

            // Wrapper przechwytujący dane oraz status 
            ResponseWrapper wrapper = new ResponseWrapper(httpResponse);

            // Downstream handlers write into the wrapper, not the real stream, so their output can
            // be placed inside the callback call.
            chain.doFilter(req, wrapper);
            wrapper.setContentType("text/javascript;charset=UTF-8");
            // Umieszczenie na początku callback(
            out.write(new String(callback + "(").getBytes());

            // Zapisanie danych zgodnie ze wzorcem JSONP            
            if (wrapper.getStatus() != HttpServletResponse.SC_OK) {
                // The captured body is decoded as UTF-8 into the error message, and the original
                // status travels inside the JSON. The wrapper status is then set to 200.
                ErrorMsg errorMsg = new ErrorMsg();
                errorMsg.setErrorMsg(new String(wrapper.getData(), "UTF-8"));
                errorMsg.setStatus(wrapper.getStatus());
                ObjectMapper om = new ObjectMapper();
                out.write(om.writeValueAsString(errorMsg).getBytes("UTF-8"));
                wrapper.setStatus(HttpServletResponse.SC_OK);

            } else {
                out.write(wrapper.getData());
            }

            // Umieszczenie na końcu );
            out.write(new String(");").getBytes());
        } else {
            chain.doFilter(req, resp);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

}
