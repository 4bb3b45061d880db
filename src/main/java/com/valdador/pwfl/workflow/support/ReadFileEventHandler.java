package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

/**
 * A Spring bean told of every archive file served to a user; it may replace the content, extension
 * or MIME type of the context, or refuse the file.
 */
public interface ReadFileEventHandler {

	void onRead(OpenedFileContext context) throws ReadFileEventException;
}
