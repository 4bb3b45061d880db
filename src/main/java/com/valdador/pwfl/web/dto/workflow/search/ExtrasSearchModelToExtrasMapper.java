/*
 * Turns the extras section of a search form into two flags: whether the attached-documents preview
 * column is shown and whether documents may be attached. Each flag needs its form entry to be
 * present, its column switched on, and a license feature; attaching may instead rely on an active
 * plugin. Attaching also needs the logged-in user to have at least one document class for process
 * uploads.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.util.SessionUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtrasSearchModelToExtrasMapper {
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private PluginFramework pluginFramework;
    @Autowired
    private DocumentClassService documentClassService;

    public AdvanceProcessSearchExtras map(ExtrasSearchModelDto extrasSearchModel) {
        boolean showPreview = extrasSearchModel.getShowAttachedDocuments() != null
                && licenseService.hasFeature("process-search-documents-preview")
                && extrasSearchModel.getShowAttachedDocuments().getExtraValueSearchModel().isShowColumn();
        // The conditions short-circuit, so the document-class lookup for the session user runs
        // only when every earlier check has passed.
        boolean showAttach = extrasSearchModel.getAllowAttachDocuments() != null
                && (licenseService.hasFeature("process-search-documents-attach")
                || pluginFramework.isActive("com.valdador.plugin-wizards-attach-documents"))
                && extrasSearchModel.getAllowAttachDocuments().getExtraValueSearchModel().isShowColumn()
                && !documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), DocumentUploadSource.PROCESS)
                .isEmpty();
        return new AdvanceProcessSearchExtras(showPreview, showAttach);
    }
}
