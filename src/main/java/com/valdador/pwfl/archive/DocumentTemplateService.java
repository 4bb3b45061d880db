package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/**
 * Document templates of process definitions.
 */
public interface DocumentTemplateService {

	DocumentTemplateTable get(Long id);

	/** A page (start, limit) of the process definition's templates ordered by sortBy. */
	List<DocumentTemplateTable> getDocumentTemplatesForProcess(String processId, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	long getDocumentTemplatesCountForProcess(String processId);

	DocumentTemplateTable getByNameAndProcess(String templateName, String processId);

	Long addDocumentTemplate(DocumentTemplateTable template);

	/** Changes name and path of the stored template of the same id. */
	void updateDocumentTemplate(DocumentTemplateTable template);

	void delete(DocumentTemplateTable template);
}
