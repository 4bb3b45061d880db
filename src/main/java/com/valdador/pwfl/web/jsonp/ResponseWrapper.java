package com.valdador.pwfl.web.jsonp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the body and the status that the rest of the chain produces, so that the JSONP filter can wrap them.
 * An error sent by the chain is kept here (its message as the body) instead of committing the response.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private PrintWriter writer;
	private int status = SC_OK;

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	public byte[] getData() {
		if (writer != null) {
			writer.flush();
		}
		return data.toByteArray();
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
		super.setStatus(sc);
	}

	@Override
	public void sendError(int sc) throws IOException {
		status = sc;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		status = sc;
		if (msg != null) {
			data.write(msg.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				data.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	@Override
	public PrintWriter getWriter() {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(data, StandardCharsets.UTF_8));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
	}
}
