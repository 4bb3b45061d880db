package com.valdador.pwfl.form.service.support;

import com.valdador.pwfl.archive.WfDocument;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What an upload from the task form stored, and the messages of the files it refused.
 */
@Getter
public class DocumentsUploadSummary {

	private final List<WfDocument> documents = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();

	public boolean hasMessages() {
		return !messages.isEmpty();
	}
}
