package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.util.SpringContext;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document lookup (TransactionAwareDocumentFinder, which outside an engine transaction hands over to the stored
 * documents' finder). It has no caller in the program, so the test calls it in the running program's Spring context.
 */
class DocumentFinderTest extends DocumentClassTestBase {

	@Test
	void documentsAreFoundByFileAndByIndexValue() throws Exception {
		Long docClass = newDocClass("find" + suffix);
		Long index = newIndex(docClass, "key" + suffix, "string");
		long first = document(docClass, index, "A");
		document(docClass, index, "B");
		DocumentFinder finder = SpringContext.getBean(TransactionAwareDocumentFinder.class);

		WfDocument found = finder.findByFileId(first, docClass);
		assertEquals(docClass, found.getDocumentClassId());
		assertEquals(first, found.getFile().getId());
		assertEquals(1L, finder.findByIndexes(docClass, Map.of(index, (Object) "B"), null, null, null).getTotal());
		assertNull(finder.findByFileId(first + 100000, docClass));
	}
}
