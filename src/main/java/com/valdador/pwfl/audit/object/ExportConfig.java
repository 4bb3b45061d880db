package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.Audit;

import java.io.OutputStream;
import java.util.List;

/**
 * What an audit extractor writes (the audits) and where to (the stream, which the caller closes).
 */
public class ExportConfig {

	private final List<Audit> audits;
	private final OutputStream outputStream;

	public ExportConfig(List<Audit> audits, OutputStream outputStream) {
		this.audits = audits;
		this.outputStream = outputStream;
	}

	public List<Audit> getAudits() {
		return audits;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
