/*
 * Holds one whitelist entry: a path pattern, its exempt parameter names and its HTTP methods.
 */
package com.valdador.pwfl.web.filter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.http.HttpMethod;

@AllArgsConstructor
@Getter
class WhiteListItem {

    String url;
    List<String> parameters;
    List<HttpMethod> methods;
}
