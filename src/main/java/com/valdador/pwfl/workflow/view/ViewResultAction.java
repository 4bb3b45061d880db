package com.valdador.pwfl.workflow.view;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A link offered for a row of a view: a page (relative path) with its parameters, the message key
 * of its label and, when it must be confirmed, the key of the question.
 */
@Getter
public abstract class ViewResultAction {

    public enum ViewResultActionType {
        OpenActivity,
        ShowActivityDetails,
        ShowProcessHistory,
        AbortProcess,
        AbortActivity,
        SuspendActivity,
        ResumeActivity
    }

    private final ViewResultActionType type;
    private final String nameKey;
    private final String relativePath;
    private final String confirmKey;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath) {
        this(type, nameKey, relativePath, null);
    }

    protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath, String confirmKey) {
        this.type = type;
        this.nameKey = nameKey;
        this.relativePath = relativePath;
        this.confirmKey = confirmKey;
    }

    protected void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    // The relative path with its parameters, for example "ProcesActivity.do?processKey=1&activityId=2".
    public String getUrl() {
        if (parameters.isEmpty()) {
            return relativePath;
        }
        return relativePath + "?" + parameters.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
