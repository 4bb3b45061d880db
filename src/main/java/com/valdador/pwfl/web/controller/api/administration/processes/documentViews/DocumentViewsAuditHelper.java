/*
 * Builds the key-value maps that describe adding, editing or deleting a document view. Add records
 * each new value, with nulls turned into empty text. Edit records every value as a pair of the
 * stored value and the incoming value. Delete records only the view id and the process id. Add and
 * edit include the Office 365 display flag only while the OFFICE_365_PREVIEW experimental feature
 * is on, checked through a bean looked up from SpringContext on each call.
 */
package com.valdador.pwfl.web.controller.api.administration.processes.documentViews;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.dto.AddDocumentViewsTableDto;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DocumentViewsAuditHelper {
	
	/**
	 * Returns an immutable map. ImmutableMap rejects null values, so procDefId must not be null.
	 */
	public Map<String, Object> createDeleteDocumentViewAuditParams(Long id, String procDefId){
        return ImmutableMap.<String, Object>builder()
        		.put("procDefId", procDefId)
                .put("documentViewId", StringUtils.defaultString(String.valueOf(id)))
                .build();
	}
	
	public Map<String, Object> createEditDocumentViewAuditParams(AddDocumentViewsTableDto addDocumentViewsTableDto, DocumentViewsTable documentViewsTable) {
		// A missing document class id on either side becomes empty text, so the pair reads 5; when
		// only the stored view has class 5.
		String docId = documentViewsTable.getDoc_class_id() != null ? String.valueOf(documentViewsTable.getDoc_class_id()) : "";
		String addDocClassId = addDocumentViewsTableDto.getDocClassId() != null ? String.valueOf(addDocumentViewsTableDto.getDocClassId()) : "";
		
		Map<String, Object> auditParameters = new HashMap<String, Object>();
        auditParameters.put("documentViewId", StringUtils.defaultString(String.valueOf(documentViewsTable.getId())));
        // Each side of the process pair falls back to the message for Kazdy when it is null or
        // empty. For example, stored p1 and an empty incoming id give p1; followed by that
        // message.
        auditParameters.put("proc_def_id", StringUtils.defaultIfEmpty(String.format("%s;%s", 
        		StringUtils.defaultIfEmpty(documentViewsTable.getProc_def_id(), MessageHelper.getMessage("Kazdy")), 
        		StringUtils.defaultIfEmpty(addDocumentViewsTableDto.getProcDefId(), MessageHelper.getMessage("Kazdy"))), ""));
		// The remaining pairs join the stored and incoming values with either > or ; as the
		// separator. String.format writes a null side as the text null, so an amount of 10 changed
		// to null gives 10 > null.
		auditParameters.put("document_view_name",
				StringUtils.defaultIfEmpty(String.format("%s > %s", documentViewsTable.getDocument_view_name(), addDocumentViewsTableDto.getDocumentViewName()), ""));
		auditParameters.put("document_view_desc",
				StringUtils.defaultIfEmpty(String.format("%s > %s", documentViewsTable.getDocument_view_desc(), addDocumentViewsTableDto.getDocumentViewDesc()), ""));
		auditParameters.put("user_id", StringUtils.defaultIfEmpty(String.format("%s > %s", documentViewsTable.getUser_id(), addDocumentViewsTableDto.getUserId()), ""));
		auditParameters.put("task_def_id", StringUtils.defaultIfEmpty(String.format("%s;%s", documentViewsTable.getTask_def_id(), addDocumentViewsTableDto.getTaskDefId()), ""));
		auditParameters.put("doc_class_id", StringUtils.defaultIfEmpty(String.format("%s;%s", docId, addDocClassId), ""));  
		auditParameters.put("showOn", StringUtils.defaultIfEmpty(String.format("%s;%s", documentViewsTable.getShowOn(), addDocumentViewsTableDto.getShowOn()), ""));
		auditParameters.put("is_descending", StringUtils.defaultIfEmpty(String.format("%s;%s", documentViewsTable.getIs_descending(), addDocumentViewsTableDto.getDescending()), ""));
		auditParameters.put("amount", StringUtils.defaultIfEmpty(String.format("%s > %s", documentViewsTable.getAmount(), addDocumentViewsTableDto.getAmount()), ""));
		auditParameters.put("regex", StringUtils.defaultIfEmpty(String.format("%s > %s", documentViewsTable.getRegex(), addDocumentViewsTableDto.getRegex()), ""));
		// The Office 365 flag is compared only when the feature is enabled, so otherwise the key
		// is absent from the map.
		if (SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.OFFICE_365_PREVIEW)) {
		    auditParameters.put("displayByOffice365", StringUtils.defaultIfEmpty(String.format("%s;%s", documentViewsTable.getDisplayByOffice365(), addDocumentViewsTableDto.getDisplayByOffice365()), ""));
        }
        
        return auditParameters;
	}
	
	public Map<String, Object> createAddDocumentViewAuditParams(AddDocumentViewsTableDto addDocumentViewsTableDto) {
		Map<String, Object> auditParameters = new HashMap<String, Object>();
        // An empty or missing process id is recorded as the message for Kazdy rather than as empty
        // text, unlike the other fields.
        auditParameters.put("proc_def_id", StringUtils.defaultIfEmpty(addDocumentViewsTableDto.getProcDefId(), MessageHelper.getMessage("Kazdy")));
		auditParameters.put("document_view_name", StringUtils.defaultString(addDocumentViewsTableDto.getDocumentViewName()));
		auditParameters.put("document_view_desc", StringUtils.defaultString(addDocumentViewsTableDto.getDocumentViewDesc()));
		auditParameters.put("user_id", StringUtils.defaultString(addDocumentViewsTableDto.getUserId()));
		auditParameters.put("task_def_id", StringUtils.defaultString(addDocumentViewsTableDto.getTaskDefId()));
		// The class id is converted only when present, so a null id is recorded as empty text.
		auditParameters.put("doc_class_id", StringUtils.defaultString(addDocumentViewsTableDto.getDocClassId() != null ? String.valueOf(addDocumentViewsTableDto.getDocClassId()) : ""));  
		auditParameters.put("showOn", StringUtils.defaultString(addDocumentViewsTableDto.getShowOn()));
		auditParameters.put("is_descending", StringUtils.defaultString(String.valueOf(addDocumentViewsTableDto.getDescending())));
		auditParameters.put("amount", StringUtils.defaultString(String.valueOf(addDocumentViewsTableDto.getAmount())));
		auditParameters.put("regex", StringUtils.defaultString(addDocumentViewsTableDto.getRegex()));
		if (SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.OFFICE_365_PREVIEW)) {
            auditParameters.put("displayByOffice365", StringUtils.defaultString(String.valueOf(addDocumentViewsTableDto.getDisplayByOffice365())));
        }
		return auditParameters;
	}
	
}
