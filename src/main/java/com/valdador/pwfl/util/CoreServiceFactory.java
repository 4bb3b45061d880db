package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentProtectionService;

/**
 * The core archive services for the code that Spring does not create.
 */
public final class CoreServiceFactory {

	private CoreServiceFactory() {
	}

	public static DocumentClassActionService getDocumentClassActionService() {
		return SpringContext.getBean(DocumentClassActionService.class);
	}

	public static DocumentProtectionService getDocumentProtectionService() {
		return SpringContext.getBean(DocumentProtectionService.class);
	}
}
