/*
 * Sets the content type and Content-Disposition of DownloadResource bodies just before Spring MVC
 * writes them, and passes every other body through unchanged. Since supports accepts every return
 * type and converter, beforeBodyWrite sees every response body and picks out downloads itself.
 */
package com.valdador.pwfl.web.support.io;

import com.talrarex.util.HttpHeaders;
import com.talrarex.util.MimeTypeResolver;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Writes a DownloadResource with the type of its file (from the file name, not from the caller's
 * Accept header) and a Content-Disposition that names the file.
 */
@ControllerAdvice
public class DownloadResourceAdvice implements ResponseBodyAdvice<Object> {

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// Accepting everything leaves the filtering to the instanceof check in beforeBodyWrite.
		return true;
	}

	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
			Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
		if (body instanceof DownloadResource) {
			String filename = ((DownloadResource) body).getFilename();
			// This replaces the type Spring selected from the Accept header with the one
			// MimeTypeResolver derives from the file name.
			response.getHeaders().setContentType(MediaType.parseMediaType(MimeTypeResolver.resolve(filename)));
			response.getHeaders().set("Content-Disposition", HttpHeaders.getContentDisposition(filename, false));
		}
		// The same body goes on to the converter, so only the headers change.
		return body;
	}
}
