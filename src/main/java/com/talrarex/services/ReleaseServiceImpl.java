/*
 * Serves a remote client of a workflow engine and a document archive. It checks logins, either
 * against the engine's own user store or against a domain through LDAP, and in both cases also
 * requires an active account. It lists domains, document classes, their indexes and a user's
 * tasks, and stores a file in the archive, appends later chunks to it and saves its index values.
 * It also reads process definitions to work out which processes and activities a user may see and
 * to build form-field descriptions as ElementData. Finally it creates, starts and probes process
 * instances. Fields hold no per-call state, and most methods log a failure and return -1, 1, null
 * or an empty string instead of throwing.
 */
package com.talrarex.services;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.IndexTable;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.DocumentUpload;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Condition;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.Transitions;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ReleaseServiceImpl implements IReleaseService {
	/**
	 * Public and static so that the static disconnect helper and every instance method write to
	 * the same logger.
	 */
	public static final Logger log = LoggerFactory.getLogger(ReleaseServiceImpl.class);
	/**
	 * Domain name that stands for the engine's built-in user store. Logins in this domain are
	 * checked by the engine, and the activity check uses the bare user name; any other domain goes
	 * through LDAP and is checked as "domain/user".
	 */
	private final String DEFAULT_PWFL_DOMAIN = "plusworkflow";

	/**
	 * Describes one form field of an activity, which GetTaskDef builds from a process data field
	 * and from the extended attributes of both the activity and the field. Being a non-static
	 * inner class, each instance belongs to an enclosing ReleaseServiceImpl, so GetTaskDef can
	 * create it directly and read subType without the getter. Fields it never sets keep Java
	 * defaults: false, 0 or null.
	 */
	public class ElementData {
		private String id;
		private String name;
		private String description;
		/**
		 * Counts from 1 upwards for each VARIABLE_SET or VARIABLE_SET_VIEW attribute of the
		 * activity, in the order they are defined; stays 0 when variableSet is false.
		 */
		private int variableSetId;
		private boolean variableSet;
		/**
		 * Holds the left side of a matching "CHECKINDEX left=>right" line when this field's id
		 * equals the right side. For example, "CHECKINDEX PARENT=>CHILD" gives field CHILD the
		 * value "PARENT".
		 */
		private String checkIndexParent;
		private String type;
		private String subType;
		private boolean readOnly;
		private boolean requirement;
		private boolean hidden;
		/**
		 * Set when the field's VALUES attribute is wrapped in angle brackets; values then stays
		 * null.
		 */
		private boolean valueFromFile;
		private String regExpression;
		/**
		 * Choice list for the field. For an ADVANCELISTBOX sub-type filled from role users, each
		 * entry is the user name, a newline, then the user's real name.
		 */
		private String[] values;
		
		/**
		 * Package-private, so it is only created by code inside this package; GetTaskDef fills the
		 * fields through the setters.
		 */
		ElementData () {
			
		}
		
		public boolean isValueFromFile() {
			return valueFromFile;
		}

		public void setValueFromFile(boolean valueFromFile) {
			this.valueFromFile = valueFromFile;
		}

		public String getCheckIndexParent() {
			return checkIndexParent;
		}

		public void setCheckIndexParent(String checkIndexParent) {
			this.checkIndexParent = checkIndexParent;
		}

		public int getVariableSetId() {
			return variableSetId;
		}

		public void setVariableSetId(int variableSetId) {
			this.variableSetId = variableSetId;
		}

		public boolean isVariableSet() {
			return variableSet;
		}

		public void setVariableSet(boolean variableSet) {
			this.variableSet = variableSet;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}

		public boolean isRequirement() {
			return requirement;
		}

		public void setRequirement(boolean requirement) {
			this.requirement = requirement;
		}

		public String getRegExpression() {
			return regExpression;
		}

		public void setRegExpression(String regExpression) {
			this.regExpression = regExpression;
		}
				
		public String getSubType() {
			return subType;
		}

		public void setSubType(String subType) {
			this.subType = subType;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String[] getValues() {
			return values;
		}

		public void setValues(String[] values) {
			this.values = values;
		}

		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}		
	}
	
	/**
	 * Holds no state; each public method builds the helpers it needs on every call.
	 */
	public ReleaseServiceImpl()
	{
	}
	
	/**
	 * Lower-cases the user name unless the CASE_SENSITIVE_LOGIN parameter is true. It then
	 * validates the credentials with the engine and finally requires the account to be active. The
	 * result is true only when both checks pass, and each outcome is logged with the user name.
	 */
	@Override
	public boolean LoginInSystem(String userName, String password) {
		Boolean isCaseSensitive = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN);
		// A null user name skips lower-casing and is handed to validateUser as it is.
		if (userName != null && !isCaseSensitive) {
            userName = userName.toLowerCase();
        }

		boolean validateSuccess = Shark.getInstance().validateUser(userName, password);
		
		// A correct password on an inactive account still ends in false; the activity check is
		// skipped when validation already failed.
		if (validateSuccess && isUserActive(userName)) {
			log.info("Autoryzacja użytkownika: " + userName + " powiodła się.");
		} else {
			validateSuccess = false;
			log.warn("Autoryzacja użytkownika: " + userName + " nie powiodła się.");
		}
		
		return validateSuccess;
	}

    /**
     * Asks the user service about the name exactly as given; for non-default domains the caller
     * has already prefixed it with "domain/".
     */
    private boolean isUserActive(String fullUserName) {
        return ServiceFactory.getUserService().isActive(fullUserName);
    }

    /**
     * Builds the name the user service stores. For domain "corp" and user "user1" it asks about
     * "corp/user1"; for the default domain it asks about "user1".
     */
    private boolean isUserActive(String domain, String userName) {
        // Uses exact, case-sensitive equality and needs a non-null domain; LoginInSystemWithDomain
        // normalises null before calling here.
        if (domain.compareTo(DEFAULT_PWFL_DOMAIN) == 0) {
            return isUserActive(userName);
        } else {
            return isUserActive(domain + "/" + userName);
        }
    }

	/**
	 * Works like LoginInSystem but routes by domain. The default domain is validated by the
	 * engine; any other domain has its record looked up by name, and its numeric id, as a string,
	 * is passed to the LDAP check. The activity check then uses the domain-aware overload.
	 */
	@Override
	public boolean LoginInSystemWithDomain(String userName, String password, String domain) {
		Boolean isCaseSensitive = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN);
        if (userName != null && !isCaseSensitive) {
            userName = userName.toLowerCase();
        }

		boolean validateSuccess = false;
		// A null or empty domain, or the display label tested here ignoring case, all fall back to
		// the built-in domain, so later comparisons never see null.
		if (domain == null || domain.compareToIgnoreCase("Plus Workflow") == 0 || domain.compareToIgnoreCase("") == 0) {
			domain = DEFAULT_PWFL_DOMAIN;
		}
		if (domain.compareTo(DEFAULT_PWFL_DOMAIN) == 0) {
			validateSuccess = Shark.getInstance().validateUser(userName, password);
		} else {
			DBManagement dbm = new DBManagement();
			LDAPManager ldap = new LDAPManager();
			// Looks the domain up by its exact name; the LDAP call needs the record's id, not the
			// name.
			DomainTable domainObj = dbm.getDomainByName(domain);
			validateSuccess = ldap.AuthorizeUserInDomain(userName, password, domainObj.getId().toString());
		}

		// Both checks must pass, as in LoginInSystem; any failure turns the result to false and is
		// logged at warn level.
		if (validateSuccess && isUserActive(domain, userName)) {
			log.info("Autoryzacja użytkownika: " + userName + " w domenie: " + domain + " powiodła się.");
		} else {
			validateSuccess = false;
			log.warn("Autoryzacja użytkownika: " + userName + " w domenie: " + domain + " nie powiodła się.");
		}
		
		return validateSuccess;
	}

	/**
	 * Returns each distinct domain name once. Duplicates in the database rows are dropped by using
	 * the names as HashMap keys, so rows "a", "b", "a" give two names. The order follows the
	 * HashMap, not the database.
	 */
	@Override
	public String[] GetAllDomains() {
		log.info("GetAllDomains:");
		DBManagement dbm = new DBManagement();
		ArrayList alDomains = dbm.GetAllDomains();
		HashMap<String, String> hmDomain = new HashMap<String, String>();
		ArrayList alNewDomain = new ArrayList();
		for (int i=0; i < alDomains.size(); i++) {
			DomainTable domain = (DomainTable)alDomains.get(i);
			if (!hmDomain.containsKey(domain.getDomainName())) {
				alNewDomain.add(domain);
				hmDomain.put(domain.getDomainName(), "true");
			}
		}

		// The key set of the map is the deduplicated result; it is copied element by element into
		// a String array.
		Object[] objDomains = hmDomain.keySet().toArray();
		String[] asDomains = new String[objDomains.length];
		for (int j=0; j < objDomains.length; j++) {
			asDomains[j] = (String)objDomains[j];
		}
		
		return asDomains;
	}

	/**
	 * Lists the document classes the service reports for this user, each as "id;name". A class
	 * with id 5 named Invoices becomes "5;Invoices". An empty list gives an empty array.
	 */
	@Override
	public String[] GetArchiveDocClass(String userName) {
		log.info("GetArchiveDocClass:" + userName);
		List<DocumentClass> documentClasses = ServiceFactory.getDocumentClassService().getDocumentClassesForUser(userName, false);
        return documentClasses.stream()
                .map(documentClass -> documentClass.getId() + ";" + documentClass.getName())
                .toArray(String[]::new);
	}

	/**
	 * Returns each index of the given document class as "id;indexName", or null when the database
	 * helper returns null. An NDC entry stamped with the current local time is pushed first, so
	 * every log line written during the call carries that tag.
	 */
	@Override
	public String[] GetArchiveDocClassIndecies(String userName,
			String docClassId) {
		Date dt = new Date();
		NDC.push("GetArchiveDocClassIndecies_" + dt.toLocaleString());
		log.info("GetArchiveDocClassIndecies:" + userName + ":" + docClassId);
		ArrayList alArchiveDocClassIndecies = null;
		String[] docClassesIndecies = null;
		DBManagement dbm = new DBManagement();
		alArchiveDocClassIndecies = dbm.GetAllIndecies(docClassId);
		if (alArchiveDocClassIndecies != null) {
			docClassesIndecies = new String[alArchiveDocClassIndecies.size()];
			for (int i=0; i < alArchiveDocClassIndecies.size(); i++) {
				IndexTable indexTable = (IndexTable)alArchiveDocClassIndecies.get(i);
				docClassesIndecies[i] = (indexTable).getId() + ";" + (indexTable).getIndexName();
			}
		}
		if (docClassesIndecies != null) {
			log.info("docClassesIndecies:" + docClassesIndecies + ":" + docClassesIndecies.length);
		} else {
			log.info("docClassesIndecies null");
		}
		log.info("GetArchiveDocClassIndecies OK");
		// Pops the entry pushed above, then remove() drops this thread's NDC stack altogether, so
		// a pooled thread does not carry the tag into later requests.
		NDC.pop();
		NDC.remove();
		return docClassesIndecies;
	}

	/**
	 * Same as the five-argument overload with asNewVersionIfPossible set to true.
	 */
	@Override
	public int SaveIndeciesInArchive(String userName, String docClassId,
			String fileId, String[] asIndicies) {
		return SaveIndeciesInArchive(userName, docClassId, fileId, asIndicies, true);
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; null or any other text means
	 * false.
	 */
	@Override
	public int SaveIndeciesInArchiveVersion(String userName, String docClassId,
			String fileId, String[] asIndicies, String sNewVersionIfPossible) {
		return SaveIndeciesInArchive(userName, docClassId, fileId, asIndicies, Boolean.valueOf(sNewVersionIfPossible));
	}

	/**
	 * Parses the "indexId;value" strings into a map and passes them to the file service, which
	 * reports whether a new version was saved. It then refreshes the full-index search for the
	 * document and runs the document class's archive actions. Returns 0 on success. Any exception
	 * is logged and gives -1, including a ServiceException from the actions, after which the
	 * document is deleted.
	 */
	@Override
	public int SaveIndeciesInArchive(String userName, String docClassId, String fileId, String[] asIndicies, boolean asNewVersionIfPossible) {
		Map<Long, Object> documentFormIdxs = new HashMap<>();
		
		log.info("SaveIndeciesInArchive");
		try {
			log.info("Saving indecies for file [{}] in document class [{}] with new version parameter as [{}].", fileId, docClassId, asNewVersionIfPossible);		

			//Przetworzyć asInicies na documentFormIdxs
			if (asIndicies != null) {
				for (int i=0; i < asIndicies.length; i++) {
					String sIndex = asIndicies[i];
					// Only the part before the first semicolon is the index id; the value is
					// everything after it. "12;A;B" gives id 12 with value "A;B", and "12" gives
					// id 12 with an empty value.
					String[] sSet = sIndex.split(";");
					String sIndexId = sSet[0];
					String sIndexValue = "";
					if (sIndex.contains(";")) {
						sIndexValue = sIndex.substring(sIndex.indexOf(";")+1);						
					}
					// A non-numeric id throws NumberFormatException and makes the whole call
					// return -1. A repeated id keeps the value that comes last in the array.
					documentFormIdxs.put(Long.valueOf(sIndexId), sIndexValue);
				}
			}
			log.info("Indecies - {}", getIndeciesInfo(documentFormIdxs));
			
			FileService fs = ServiceFactory.getFileService();
			Long fId = Long.valueOf(fileId);
			
			// Indexes must be changed before the document is read back below, so the search
			// refresh and the actions see the new values. The returned flag is handed on to the
			// actions.
			boolean savedAsNewVersion = fs.changeFileIndexesWithResult(fId, documentFormIdxs, asNewVersionIfPossible);
			
			DocumentService ds = ServiceFactory.getDocumentService();
			// The document is fetched with the file id, and its class decides how the search data
			// is rebuilt.
			WfDocument doc = ds.getDocument(fId);
			DocumentClass dc = ServiceFactory.getDocumentClassService().get(doc.getDocumentClassId());
			DocumentUpload.setFullIndexSearch(fId, doc.getId(), dc);
			
			// If an archive action rejects the document, it is removed and the exception is
			// rethrown to the outer catch, which logs it and returns -1.
			try {
			ServiceFactory.getDocumentClassActionService().executeArchiveActions(doc, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, savedAsNewVersion);
			} catch (ServiceException e) {
	            ServiceFactory.getDocumentService().deleteDocument(doc);
	            throw e;
	        }
			
			log.info("Indecies for file [{}] was saved.", fileId);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return -1;
		}			

		return 0;
	}
	
	/**
	 * Formats the parsed map for the log as "id: value" pairs joined by " | ", for example "12: A
	 * | 13: B"; the order is the HashMap's.
	 */
	private String getIndeciesInfo(Map<Long, Object> documentFormIdxs) {
		List<String> indexes = new ArrayList<String>();
		documentFormIdxs.forEach((key, value) -> indexes.add(key + ": " + value));
		return StringUtils.collectionToDelimitedString(indexes, " | ");
	}

	/**
	 * Unlike the plain SaveIndeciesInArchive overload, this shortcut passes false, so by default
	 * the indexes are not saved as a new version.
	 */
	@Override
	public int SaveIndeciesInArchiveOCR(String userName, String docClassId,
			String fileId, String[] asIndicies, String sOCRContent) {
		return SaveIndeciesInArchiveOCRVersion(userName, docClassId, fileId, asIndicies, sOCRContent, false);
	}

	/**
	 * Follows the same steps as SaveIndeciesInArchive, except that the full-index search is
	 * rebuilt from both the OCR text and the parsed index map. Returns 0 on success and -1 on any
	 * exception.
	 */
	@Override
	public int SaveIndeciesInArchiveOCRVersion(String userName, String docClassId,
			String fileId, String[] asIndicies, String sOCRContent, boolean asNewVersionIfPossible) {
		Map<Long, Object> documentFormIdxs = new HashMap<>();
		
		log.info("SaveIndeciesInArchiveOCR");
		try {
			log.info("Saving indecies for file [{}] in document class [{}] with new version parameter as [{}].", fileId, docClassId, asNewVersionIfPossible);		

			//Przetworzyć asInicies na documentFormIdxs
			if (asIndicies != null) {
				for (int i=0; i < asIndicies.length; i++) {
					String sIndex = asIndicies[i];
					String[] sSet = sIndex.split(";");
					String sIndexId = sSet[0];
					String sIndexValue = "";
					if (sIndex.contains(";")) {
						sIndexValue = sIndex.substring(sIndex.indexOf(";")+1);						
					}
					documentFormIdxs.put(Long.valueOf(sIndexId), sIndexValue);
				}
			}
			log.info("Indecies - {}", getIndeciesInfo(documentFormIdxs));
			
			FileService fs = ServiceFactory.getFileService();
			Long fId = Long.valueOf(fileId);
			boolean savedAsNewVersion = fs.changeFileIndexesWithResult(fId, documentFormIdxs, asNewVersionIfPossible);
			
			DocumentService ds = ServiceFactory.getDocumentService();
			WfDocument doc = ds.getDocument(fId);
			
			DocumentClass dc = ServiceFactory.getDocumentClassService().get(doc.getDocumentClassId());
			DocumentUpload.setFullIndexSearchWithOCR(fId, doc.getId(), dc, sOCRContent, documentFormIdxs);
			
			try {
			ServiceFactory.getDocumentClassActionService().executeArchiveActions(doc, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, savedAsNewVersion);
			} catch (ServiceException e) {
	            ServiceFactory.getDocumentService().deleteDocument(doc);
	            throw e;
	        }
			
			log.info("Indecies for file [{}] was saved.", fileId);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return -1;
		}			

		return 0;
	}

	/**
	 * Stores the bytes as a new file in the given document class and returns the new file's id, or
	 * -1 when any step fails. The stored name is the part of sFilePath after the last '/' or '\'.
	 * The returned id is the starting point for the ...Part methods, which append further chunks
	 * to the same file.
	 */
	@Override
	public int SaveDocumentInArchive(String userName, String docClassId,
			String sFilePath, String sSize, String sPageCount,
			String sDescription, String sOCRContent, byte[] abFile) {		
				
			// Stays -1 when anything below throws, so the caller gets -1 instead of an exception.
			Long lFileId = new Long(-1);
			log.info("SaveDocumentInArchive");
			try {
				int lastSlash=sFilePath.lastIndexOf('/');
				int lastBackslash=sFilePath.lastIndexOf('\\');
				
				// Takes whichever separator occurs last. For "C:\docs\a.pdf" the last backslash is
				// at 7, so the name starts at 8 and is "a.pdf". With no separator both indexes are
				// -1, the start is 0, and the whole string is kept.
				int beginIdex= Math.max(lastSlash, lastBackslash)+1;
				String sFileName=sFilePath.substring(beginIdex);
				
				// The size is logged in whole kilobytes, rounded down: 1500 bytes logs as 1.
				log.info("Saving file [{}] with size [{} KB] in document class [{}]",sFileName,abFile.length/1024,docClassId);
	
				InputStream is = new ByteArrayInputStream(abFile);
				FileService fs = SpringContext.getBean(FileService.class);
				FileSaver saver = fs.getFileSaver();
			
				DocumentDefinition fd = new DocumentDefinition();
				fd.setDocumentClassId(new Long(docClassId));
				fd.setFileName(sFileName);
				fd.setDescription(sDescription);
				fd.setUserName(userName);
				
				fd.setInputStream(is);				
				// The saver returns the stored file, and its Long id is narrowed with intValue on
				// return, so an id above Integer.MAX_VALUE would wrap.
				lFileId = saver.addFile(fd).getId(); 
				
				log.info("File was saved with id [{}]",lFileId);
				
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
		return lFileId.intValue();
	}

	/**
	 * Accepts the file as shorts, one per byte, narrows each to a byte and then saves as
	 * SaveDocumentInArchive does. Returns the new id or -1.
	 */
	@Override
	public int SaveDocumentInArchiveShort(String userName, String docClassId,
			String sFilePath, String sSize, String sPageCount,
			String sDescription, String sOCRContent, short[] abFile) {
		
		int iFileId = -1;
		log.info("SaveDocumentInArchiveShort");
		try {
			byte[] bytes =new byte[abFile.length]; 
		    for (int i = 0; i < abFile.length; i++) {
		        // The cast keeps the low 8 bits, so a short of 255 becomes byte -1, which has the
		        // same bit pattern 0xFF. Values 0 to 255 therefore come through unchanged.
		        bytes[i] = (byte) abFile[i];
		    }
		    iFileId = SaveDocumentInArchive(userName, docClassId, sFilePath, sSize, sPageCount, sDescription, sOCRContent, bytes);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
			
		return iFileId;
	}

	/**
	 * Decodes standard Base64, not the URL or MIME variants, and saves the result as
	 * SaveDocumentInArchive does. Malformed input throws IllegalArgumentException, which is logged
	 * and gives -1.
	 */
	@Override
	public int SaveDocumentInArchiveBase64(String userName, String docClassId,
			String sFilePath, String sSize, String sPageCount,
			String sDescription, String sOCRContent, String base64File) {
		
		int iFileId = -1;
		log.info("SaveDocumentInArchiveBase64");
		try {
			byte[] bytes = Base64.getDecoder().decode(base64File.getBytes(StandardCharsets.UTF_8));
		 iFileId = SaveDocumentInArchive(userName, docClassId, sFilePath, sSize, sPageCount, sDescription, sOCRContent, bytes);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
			
		return iFileId;
	}
	
	/**
	 * Decodes one Base64 chunk and appends it to an existing file. There is no catch here, so
	 * malformed Base64 reaches the caller as an exception instead of -1.
	 */
	@Override
	public int SaveDocumentInArchiveBase64Part(String sFileId, String base64File) {		
		log.info("SaveDocumentInArchiveBase64Part");
		byte[] bytes = Base64.getDecoder().decode(base64File.getBytes(StandardCharsets.UTF_8));
		return SaveDocumentInArchivePart(sFileId, bytes);
	}

	/**
	 * Narrows each short to a byte as SaveDocumentInArchiveShort does, then appends the chunk to
	 * the existing file.
	 */
	@Override
	public int SaveDocumentInArchiveShortPart(String sFileId, short[] abFile) {		
		log.info("SaveDocumentInArchiveShortPart");
		byte[] bytes =new byte[abFile.length]; 
	    for (int i = 0; i < abFile.length; i++) {
	        bytes[i] = (byte) abFile[i];
	    }
	    return SaveDocumentInArchivePart(sFileId, bytes);
	}

	/**
	 * Appends a chunk to a stored file, which may be compressed and encrypted. It restores the
	 * plain content into "<path>temp", appends the chunk there, encodes the result into
	 * "<path>new", updates the file record's size and then moves the new file over the original.
	 * Returns the file id on success and -1 on any exception. Both helper files are removed in the
	 * finally block.
	 */
	@Override
	public int SaveDocumentInArchivePart(String sFileId, byte[] abFile) {
		InputStream is = null;
		InputStream fis = null;
		OutputStream fos = null;
		File tempFile = null;
		File newFile = null;
		
		try {
			log.info("Saving next parts of file [{}] with size [{} KB]",sFileId,abFile.length/1024);

			is = new ByteArrayInputStream(abFile);
			FileService fs = SpringContext.getBean(FileService.class);
			WfFile wfFile = fs.getFile(Long.valueOf(sFileId), "documentClass");
			
			File file = new File(wfFile.getFullPath());
			fis = new FileInputStream(file);
			// Reading must undo the storage steps in reverse: decompress first, then decrypt. This
			// mirrors the encrypt-then-compress order used when writing.
			fis = ZipArchiverManager.uncompress(fis, wfFile);
			fis = CipherManager.decryptFile(fis, wfFile);
			tempFile =  new File(wfFile.getFullPath() + "temp"); 
			fos = new FileOutputStream(tempFile);
			
			// Both streams are closed before the temp file is reopened in append mode, so the
			// chunk lands after all of the restored content.
			IOUtils.copy(fis, fos);
			fis.close();
			fos.close();
			
			// The true flag opens the file for appending; without it the restored content would be
			// overwritten by the chunk.
			fos = new FileOutputStream(tempFile, true);
			IOUtils.copy(is, fos);
			fos.close();
			
			fis = new FileInputStream(tempFile);
			// Encrypts first and then compresses, the exact reverse of the read path, so the next
			// read can decode the file again.
			fis = CipherManager.encryptFile(fis, wfFile.getDocumentClass(), wfFile);
			fis = ZipArchiverManager.compress(fis, wfFile.getDocumentClass(), wfFile);
			newFile = new File(wfFile.getFullPath() + "new");
			fos = new FileOutputStream(newFile);
			// The recorded size is whatever available() reports on the encoded stream before the
			// copy starts.
			wfFile.setSize(Long.valueOf(fis.available()));
			IOUtils.copy(fis, fos);
			fos.close();
			// The record is updated before the move; an exception from the move is caught below
			// and gives -1.
			fs.updateFile(wfFile);
			Files.move(newFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			log.info("Next parts of file [{}] was saved",sFileId);
			
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return -1;
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);			
			FileUtils.deleteQuietly(tempFile);
			FileUtils.deleteQuietly(newFile);
		}
			
		// Success returns the same id the caller passed in, parsed back to an int.
		return Integer.valueOf(sFileId);
	}
	
	/**
	 * Lists the activities assigned to the user by joining processes, assignments and activities
	 * on their ids, ordered by activation time. Each entry reads
	 * "processId;activityId;processName;activityName". An SQLException gives null, so a database
	 * failure can be told apart from an empty array.
	 */
	@Override
	public String[] GetTasksForUser(String userName) {
		log.info("GetTasksForUser:" + userName);
		ArrayList<String> alTasks = new ArrayList<String>();
		
		String sQuerry = "select processes.id as procid, processes.name as procname, processes.description as procdescr, " +
						 "assignmentstable.activityid as activid, activities.name as actname, activities.activated as actstarttime ,assignmentstable.activityprocessid, " +
						 "assignmentstable.resourceid, assignmentstable.isaccepted from processes, assignmentstable, activities where " +
						 "processes.id = assignmentstable.activityprocessid and " +
						 "activities.id = assignmentstable.activityid and " +
						 "assignmentstable.resourceid = ? " +
						 "ORDER BY actstarttime";
		
		Connection con = null;
		PreparedStatement st = null;
		try {
			con = DBManagement.ConnectToDB();
			st = con.prepareStatement(sQuerry);
			// The user name is bound as a parameter and must match the assignment's resource id
			// exactly.
			st.setString(1, userName);
			
			ResultSet rs = st.executeQuery();
			
			log.info(sQuerry);
			while (rs.next()) {
				String assgid = rs.getString("activid");
				String procid = rs.getString("procid");
				String procname = rs.getString("procname");
				String actname = rs.getString("actname");
				log.info("assgid:" + assgid + "    procid:" + procid);
				
				String sTask = procid + ";" + assgid + ";" + procname + ";" + actname;
				
				alTasks.add(sTask);
			}
			
		} catch(SQLException e) {
			alTasks = null;
			log.error(e.getMessage(),e);			
		} finally {
			// The statement is closed here, which also closes its result set. The connection is
			// then closed through DBManagement, even when the query failed.
			if (st != null) {
				try{
					st.close();
				}catch(SQLException sqle){
					log.error(sqle.getMessage(),sqle);
				}
			}
			DBManagement.CloseConnection(con);				
		}
		
		//przygotowanie wyniku
		if (alTasks == null)
			return null;
		// Copies the list into the array in query order.
		String[] asTasks = new String[alTasks.size()];
		for (int i=0; i < alTasks.size(); i++) {
			String sTask = alTasks.get(i);
			asTasks[i] = sTask;
		}
		
		return asTasks;
	}
	
	/**
	 * Returns the id of the package that defines the given process, or null when the lookup
	 * throws.
	 */
	@Override
	public String GetPackageId(String processDefinitionId){
		String packageId = null;
		try {
			packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefinitionId);		
		
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}			
		return packageId; 
	}

	/**
	 * For each activity of the process definition, resolves the role that performs it and includes
	 * the activity when the user belongs to that role. A user named "admin" in any letter case
	 * sees every activity. The result alternates id and name, for example
	 * ["a1","Review","a2","Approve"]. Any exception, such as a missing package or role, gives
	 * null.
	 */
	@Override
	public String[] GetTaskDefsForUser(String userName, String procDefId) {
		org.enhydra.shark.xpdl.elements.Package pack = null;
		HashMap<String, String> hmActInfo = null;
		UsersManagement usersManagement = null;		
		
		try {
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId);
			if (pack == null)
				throw new Exception("Pakiet pusty!");
		
			hmActInfo = new HashMap<String, String>();			
			usersManagement = new UsersManagement(pack.getId());
			
			WorkflowProcess wp = pack.getWorkflowProcess(procDefId);
			
			Activities activities = wp.getActivities();
			
			for (int i = 0; i < activities.size(); i++) {
				Activity activity = (Activity) activities.get(i);
				
				String packageId = pack.getId();
				String roleId = activity.getPerformer();
				Role role = ServiceFactory.getRoleService().getRole(packageId, procDefId, roleId);
				ArrayList<String> allUsersForRole = usersManagement.GetAllUsersForRole(role.getId());							
				
				// Activities are keyed by id, so each appears once; the output order follows the
				// HashMap.
				if (allUsersForRole.contains(userName) || (userName.compareToIgnoreCase("admin") == 0))
					hmActInfo.put(activity.getId(), activity.getName());				
			}
			
			// The array has twice as many slots as activities: each id is followed by its name at
			// the next index.
			String[] result = new String[hmActInfo.size() * 2]; 
			Set<String> ksActIds = hmActInfo.keySet();
			Iterator<String> itrActIds = ksActIds.iterator();
			int i = 0;
			while(itrActIds.hasNext()) {
				result[i] = itrActIds.next();
				i++;
				result[i] = hmActInfo.get(result[i - 1]);
				i++;
			}
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Works like GetTaskDefsForUser but over every process definition the package manager knows. A
	 * process is included when the user is among its users or is named "admin" in any case, and
	 * the result alternates process id and process name. Returns null on any exception.
	 */
	@Override
	public String[] GetProcessDefsForUser(String userName) {
		org.enhydra.shark.xpdl.elements.Package pack = null;
		HashMap<String, String> hmProcInfo = null;		
		UsersManagement usersManagement = null;		
		
		Connection con=null;
		Statement st=null;
		try{
			usersManagement = new UsersManagement();

			hmProcInfo = new HashMap<String, String>();	
			List<WorkflowProcess> processes = SharkFunctions.getPackageManager().getAllWorkflowProcesses();			
			
			
			for (WorkflowProcess wp : processes) {
				ArrayList<String> allUsersForProcess = usersManagement.GetAllUsersForProcess(wp.getId());	
				if (allUsersForProcess.contains(userName) || (userName.compareToIgnoreCase("admin") == 0))
					hmProcInfo.put(wp.getId(), wp.getName());	
			}
			
			// The layout is id then name, so the length is twice the number of processes; the
			// order is the HashMap's.
			String[] result = new String[hmProcInfo.size() * 2]; 
			Set<String> ksProcIds = hmProcInfo.keySet();
			Iterator<String> itrProcIds = ksProcIds.iterator();
			int i = 0;
			while(itrProcIds.hasNext()) {
				result[i] = itrProcIds.next();
				i++;
				result[i] = hmProcInfo.get(result[i - 1]);
				i++;
			}
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}					

		return null;
	}

	/**
	 * Builds the form fields of one activity. It first checks that the user performs the
	 * activity's role or is "admin". It then reads the activity's extended attributes in order;
	 * five attribute names list process variables to show. Each listed variable found among the
	 * process data fields becomes one ElementData, refined by that field's own attributes SUBTYPE,
	 * READONLY, REQUIREMENT, REG_EXPRESSION and VALUES. Returns null on any exception, including a
	 * denied user.
	 */
	@Override
	public ElementData[] GetTaskDef(String userName, String procDefId, String actDefId) {
		org.enhydra.shark.xpdl.elements.Package pack = null;
		WorkflowProcess workflowProcess = null;
		Activity activity = null;
		DataFields dataFields = null;
		ExtendedAttributes extendedAttributes = null;
		UsersManagement usersManagement = null;
		DBManagement dbManagement = null;
		UserGroupAdministration userGroupAdministration = null;
		ArrayList<ElementData> alElementData = null;
		ElementData[] tabElementData = null;
		// Shared across every attribute of the activity and incremented before use, so the first
		// variable set gets id 1.
		int variableSetId = 0;
		
		try
		{
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId);
			if (pack == null)
				throw new Exception("Pakiet pusty!");
		
			usersManagement = new UsersManagement(pack.getId());
			dbManagement = new DBManagement();
			userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			
			workflowProcess = pack.getWorkflowProcess(procDefId);
			activity = workflowProcess.getActivity(actDefId);
			
			String packageId = pack.getId();
			String roleId = activity.getPerformer();
			Role role = ServiceFactory.getRoleService().getRole(packageId, procDefId, roleId);

			ArrayList<String> allUsersForRole = usersManagement.GetAllUsersForRole(role.getId());	
			
			// An unauthorised user causes an exception here; it is logged and the method returns
			// null.
			if (!allUsersForRole.contains(userName) && (userName.compareToIgnoreCase("admin") != 0))
				throw new Exception("Uzytkownik: " + userName + " nie moze pobrac definicji zadania: " + actDefId);
			
			alElementData = new ArrayList<ElementData>();
			dataFields = workflowProcess.getDataFields();
			extendedAttributes = activity.getExtendedAttributes();
			// The output follows the order of the attributes and, within each attribute, the order
			// of its lines.
			if (extendedAttributes != null && extendedAttributes.size() > 0) {
				for (int i = 0; i < extendedAttributes.size(); i++) {
					ExtendedAttribute extendedAttribute = (ExtendedAttribute)extendedAttributes.get(i);
					String extendedAttributeName = extendedAttribute.getName();
					String extendedAttributeValue = extendedAttribute.getVValue();
					
					if (extendedAttributeName.compareToIgnoreCase("VariableToProcess_VIEW") == 0 || extendedAttributeName.compareToIgnoreCase("VariableToProcess_UPDATE") == 0
					|| extendedAttributeName.compareToIgnoreCase("VariableToProcess_HIDDEN") == 0
					|| extendedAttributeName.compareToIgnoreCase("VARIABLE_SET") == 0
					|| extendedAttributeName.compareToIgnoreCase("VARIABLE_SET_VIEW") == 0) {
						//jest tu coś co trzeba pobrać
						String[] extendedAttributeValueTab = extendedAttributeValue.split("\n");
						// Lines are split on newline characters. For example
						// "AMOUNT\nrole=approvers\ngroup=finance" gives the variable AMOUNT
						// followed by two user sources.
						ArrayList<String> alVariableNames = new ArrayList<String>();
						HashMap<String, String> hmCheckIndex = new HashMap<String, String>();
						
						// In a set attribute every line names a variable, except CHECKINDEX lines,
						// which are collected as parent links, and ONADDNEWSET or VERIFICATION
						// lines, which are skipped.
						if (extendedAttributeName.compareToIgnoreCase("VARIABLE_SET") == 0 || extendedAttributeName.compareToIgnoreCase("VARIABLE_SET_VIEW") == 0) {
							variableSetId++;							
							String sCheck = "CHECKINDEX";
							String sOnAddNewSet = "ONADDNEWSET";
							String sVerification = "VERIFICATION";
							for (int eav=0; eav < extendedAttributeValueTab.length; eav++) {
								if (extendedAttributeValueTab[eav].startsWith(sCheck)) {
									// Skips the keyword plus one separator character. "CHECKINDEX
									// PARENT=>CHILD" becomes "PARENT=>CHILD" and maps CHILD to
									// PARENT. A line without "=>" throws, and the whole call
									// returns null.
									String checkIndexTMP = extendedAttributeValueTab[eav].substring(sCheck.length() + 1);
									String[] checkIndexTabTMP = checkIndexTMP.split("=>");
									hmCheckIndex.put(checkIndexTabTMP[1], checkIndexTabTMP[0]);
								} else if (!extendedAttributeValueTab[eav].startsWith(sOnAddNewSet) && !extendedAttributeValueTab[eav].startsWith(sVerification)) {
									alVariableNames.add(extendedAttributeValueTab[eav]);
								}
							}
						} else {
							// For the single-variable attributes only the first line is a variable
							// name; the remaining lines are read later as ROLEUSERS sources.
							alVariableNames.add(extendedAttributeValueTab[0]);
						}
						
						for (int varNum=0; varNum < alVariableNames.size(); varNum++) {
							// Names that match no data field of the process are skipped without
							// notice.
							DataField dataField = dataFields.getDataField(alVariableNames.get(varNum));
							
							if (dataField != null) {
								ElementData elementData = new ElementData();
								elementData.setId(dataField.getId());
								elementData.setName(dataField.getName());
								elementData.setDescription(dataField.getDescription());
								elementData.setType(dataField.getDataType().getDataTypes().getBasicType().getType());
								
								// The read-only flag from a VIEW attribute can still be changed
								// below: a READONLY attribute on the data field overrides it
								// either way.
								if (extendedAttributeName.compareToIgnoreCase("VariableToProcess_VIEW") == 0 || extendedAttributeName.compareToIgnoreCase("VARIABLE_SET_VIEW") == 0)
									elementData.setReadOnly(true);
								if (extendedAttributeName.compareToIgnoreCase("VariableToProcess_HIDDEN") == 0)
									elementData.setHidden(true);
								// Set-based fields carry the current set id and, when a CHECKINDEX
								// line names this field, its parent.
								if (extendedAttributeName.compareToIgnoreCase("VARIABLE_SET") == 0 || extendedAttributeName.compareToIgnoreCase("VARIABLE_SET_VIEW") == 0) {
									elementData.setVariableSet(true);
									elementData.setVariableSetId(variableSetId);
									if (hmCheckIndex.containsKey(elementData.getId()))
										elementData.setCheckIndexParent(hmCheckIndex.get(elementData.getId()));
								}
								
								//-> poniżej najpierw sparsować SUBTYPE
								ExtendedAttributes dataFieldExtendedAttributes = dataField.getExtendedAttributes();
								// Sub-type is read first because the VALUES branch below picks the
								// ADVANCELISTBOX format from it.
								if (dataFieldExtendedAttributes != null && dataFieldExtendedAttributes.size() > 0) {							
									if (dataFieldExtendedAttributes.containsElement("SUBTYPE")) {
										ExtendedAttribute dataFieldExtendedAttribute = dataFieldExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
										String sSubType = dataFieldExtendedAttribute.getVValue();
										elementData.setSubType(sSubType);
									}
									
									if (dataFieldExtendedAttributes.containsElement("READONLY")) {
										ExtendedAttribute dataFieldExtendedAttribute = dataFieldExtendedAttributes.getFirstExtendedAttributeForName("READONLY");
										String sReadOnly = dataFieldExtendedAttribute.getVValue();
										// Only "true" or "yes", ignoring case, give true; any
										// other value sets false.
										if (sReadOnly.compareToIgnoreCase("true") == 0 || sReadOnly.compareToIgnoreCase("yes") == 0)
											elementData.setReadOnly(true);									
										else
											elementData.setReadOnly(false);
									}								
									
									if (dataFieldExtendedAttributes.containsElement("REQUIREMENT")) {
										ExtendedAttribute dataFieldExtendedAttribute = dataFieldExtendedAttributes.getFirstExtendedAttributeForName("REQUIREMENT");
										String sRequirement = dataFieldExtendedAttribute.getVValue();								
										// Parsed the same way as READONLY: "true" or "yes",
										// ignoring case, mean required.
										if (sRequirement.compareToIgnoreCase("true") == 0 || sRequirement.compareToIgnoreCase("yes") == 0)
											elementData.setRequirement(true);
										else
											elementData.setRequirement(false);
									}							
									
									if (dataFieldExtendedAttributes.containsElement("REG_EXPRESSION")) {
										ExtendedAttribute dataFieldExtendedAttribute = dataFieldExtendedAttributes.getFirstExtendedAttributeForName("REG_EXPRESSION");
										String sRegExpression = dataFieldExtendedAttribute.getVValue();								
										elementData.setRegExpression(sRegExpression);
									}
									
									if (dataFieldExtendedAttributes.containsElement("VALUES")) {
										
										ExtendedAttribute dataFieldExtendedAttribute = dataFieldExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
										String sValues = dataFieldExtendedAttribute.getVValue();
										
										// Role users are gathered only for single-variable
										// attributes. Within a set attribute, the value ROLEUSERS
										// falls through to the final branch and becomes the
										// one-item list ["ROLEUSERS"].
										if (sValues.compareToIgnoreCase("ROLEUSERS") == 0 && (extendedAttributeName.compareToIgnoreCase("VARIABLE_SET") != 0 && extendedAttributeName.compareToIgnoreCase("VARIABLE_SET_VIEW") != 0)) {
											//zaciagam znaczniki role, group, ou
											ArrayList<String> alUserIds = new ArrayList<String>();
											for (int z=1; z < extendedAttributeValueTab.length; z++) {
												String[] sExtAttrValTMP = extendedAttributeValueTab[z].split("=");
												if (sExtAttrValTMP[0].compareToIgnoreCase("role") == 0) {
													//użytkownicy z roli
													roleId = sExtAttrValTMP[1];
													role = ServiceFactory.getRoleService().getRole(packageId, procDefId, roleId);
													ArrayList<String> alRoleUsers = usersManagement.GetAllUsersForRole(role.getId());												
													// New names are added only when not present yet, so
													// the list keeps first-seen order without duplicates
													// across all sources.
													for (int ru=0; ru < alRoleUsers.size(); ru++)
														if (!alUserIds.contains(alRoleUsers.get(ru)))
															alUserIds.add(alRoleUsers.get(ru));
												} else if (sExtAttrValTMP[0].compareToIgnoreCase("group") == 0) {
													//użytkownicy z grupy
													String groupId = sExtAttrValTMP[1];
													ArrayList<String> alGroupUsers = usersManagement.GetAllUsersForGroup(groupId);
													for (int gu=0; gu < alGroupUsers.size(); gu++)
														if (!alUserIds.contains(alGroupUsers.get(gu))) 
															alUserIds.add(alGroupUsers.get(gu));
												} else if (sExtAttrValTMP[0].compareToIgnoreCase("ou") == 0) {
													//użytkownicy z grupy organizacyjnej
													String organizationalUnitId = sExtAttrValTMP[1];
													List<String> positionOrganizationalUnitIds = new ArrayList<String>();
													positionOrganizationalUnitIds.add(organizationalUnitId);
													
													// Selects the positions whose organisational unit
													// has the given id, loading each position's user in
													// the same query; positions with no user are
													// skipped.
													PositionFinder ps = FinderFactory.getPositionFinder();
													DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
													dc.createAlias("organizationalUnit", "ou");
							                        dc.setFetchMode("user", FetchMode.JOIN);
							                        dc.add(Restrictions.eq("ou.id", organizationalUnitId));
							                        List<Position> positions = ps.findByCriteria(dc);

													for (Position p: positions) {
														if (p.getUser() != null && !alUserIds.contains(p.getUser().getUserName()))	
															alUserIds.add(p.getUser().getUserName());
													}
												}												
											}
											
											// Each entry is the user name, a newline and the real
											// name reported by the engine's user-group
											// administration.
											if ("ADVANCELISTBOX".equalsIgnoreCase(elementData.subType)) {
												String[] tabValuesTMP = new String[alUserIds.size()];
												for (int alb=0; alb < alUserIds.size(); alb++) {
													tabValuesTMP[alb] = alUserIds.get(alb) + "\n" + userGroupAdministration.getUserRealName(alUserIds.get(alb));
												}
												elementData.setValues(tabValuesTMP);
											} else {
												String[] tabValuesTMP = new String[alUserIds.size()];
												for (int lb=0; lb < alUserIds.size(); lb++) {
													tabValuesTMP[lb] = alUserIds.get(lb);
												}
												elementData.setValues(tabValuesTMP);
											}
										} else if (sValues.startsWith("<") && sValues.endsWith(">")) {
											// przypadek, kiedy wartości list wybieralnych pochodzą z pliku
											elementData.setValueFromFile(true);
										} else {
											// A plain VALUES text is split on newlines, so
											// "A\nB\nC" gives three choices.
											String[] tabValuesTMP = sValues.split("\n");									
											elementData.setValues(tabValuesTMP);
										}										
									}							
								} else {
									// Fields without extended attributes get explicit empty
									// defaults. This also clears a read-only flag set above by a
									// VIEW attribute.
									elementData.setReadOnly(false);
									elementData.setRequirement(false);
									elementData.setRegExpression("");
									elementData.setSubType("");
									elementData.setValues(null);
								}
								
								alElementData.add(elementData);
							}
						}
					}					
				}			
			}			

			// Copies the fields into the array in the order they were built.
			tabElementData = new ElementData[alElementData.size()];
			for (int k=0; k < alElementData.size(); k++) {
				tabElementData[k] = alElementData.get(k);
			}
			
			return tabElementData;
		} catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Creates and starts a process instance as the admin user and returns 0 only once the start
	 * has been called; otherwise it returns -1. The package is found by id, or failing that by the
	 * process definition. The context is filled with the supplied variables, converted to the type
	 * each variable already holds, then saved to the database and given a locale entry before the
	 * start. The engine connection is released in the finally block.
	 */
	@Override
	public int CreateProcess(String sUserName, String sPackageId,
			String sProcessDefId, String[] hmVariables) {
		
		int iRet=-1;
		
		WfProcess shProcess= null;
		String sProcNameMask = "";

		org.enhydra.shark.xpdl.elements.Package pack = null;
		// Falls back to the package that contains the process definition when the given package id
		// finds nothing.
		pack = SharkFunctions.getPackageManager().getPackage(sPackageId);		
		if(pack==null){ 	
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		}
		log.info("ok");
		SharkConnection shConn = null;
		// Obtained before the try so that the finally block can disconnect it even when connect
		// fails.
		shConn = Shark.getInstance().getSharkConnection();
		
		String sProcName = ""; 		
		log.info("Creating process......"+sPackageId + " " + sProcessDefId);
		
		try {
		// Connects as admin with the password from the system parameters; the last two arguments
		// are a fixed client name and an empty string.
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		
		shProcess = shConn.createProcess(sPackageId,
		sProcessDefId);
		log.info("Creating process OK ..."+sPackageId + " " + sProcessDefId);
		WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
		if(null != wp){
			Tools tool = new Tools();
			// Builds a map from variable names to the string values supplied by the caller, using
			// the Tools helper.
			HashMap hmIndecies = tool.GetMappingForStringArray(hmVariables);
			
			// Defaults are applied before the context is read, so supplied values override them,
			// and variables the caller leaves out keep their defaults.
			Tools.SetDefaultVariablesForCreateProcess(sUserName, shProcess, sProcessDefId, pack);
							
			//Get process context map
			Map processContextMap = shProcess.process_context();
			
			// Only variables already in the context are updated. Supplied names the process does
			// not declare are ignored, and a missing or empty supplied value leaves the current
			// value untouched.
			Iterator iterProcessVariable = processContextMap.keySet().iterator();
			log.info("processContextMap.keySet():"+processContextMap.keySet().size());
			log.info("Uzupełnienie danych dla procesu :"+sProcName+"......");
			while(iterProcessVariable.hasNext()){
				String sVariableValue = "";
				String sVariableName = (String)iterProcessVariable.next();
				
				String sIndexId = (String)hmIndecies.get(sVariableName);
				
				if (sIndexId != null && sIndexId.compareTo("") != 0) {					
	    			sVariableValue = sIndexId;							
					log.info("sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					log.info("Odczyt zmiennej dla procesu :"+sProcName+"| sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					Object c = processContextMap.get(sVariableName);
					// Strips backslashes and spaces and turns commas into dots, so "1 234,50"
					// becomes "1234.50", which parses to 1234.5. If parsing still fails the value
					// is set to 0.0 and the error is logged.
					if(c instanceof Double){
						try{
						log.info("double1:"+sVariableValue);
						sVariableValue = sVariableValue.replaceAll("[\\\\]","");
						sVariableValue = sVariableValue.replaceAll("[,]",".");
						sVariableValue = sVariableValue.replaceAll("[ ]","");
						log.info("double2:"+sVariableValue);
						Double d = new Double(sVariableValue);
						log.info("double:" + d);
						if(d==null)d=Double.valueOf("0");
						c = d;
						}catch(Exception e){
							Double d = new Double("0");
							c = Double.valueOf("0");
							log.error(e.getMessage(),e);
						}
					}else if(c instanceof Float){
						c = Float.valueOf(sVariableValue);
					}else if(c instanceof Long){
						c = new Long(sVariableValue);
					}else if(c instanceof Boolean){
						if(sVariableValue==null)sVariableValue = "NIE";
						if(sVariableValue.compareToIgnoreCase("TAK")==0 || sVariableValue.compareToIgnoreCase("on")==0 ){
							c = Boolean.valueOf(("true"));
						}else{
							
							c = Boolean.valueOf(("false"));
						}
					}else if(c instanceof Date){
						
						try{
							
							if(sVariableValue!=null && sVariableValue.compareToIgnoreCase("")!=0){
							Date dt = new Date(Date.parse(sVariableValue));
							c = dt;
							}else{
								Date dt = new Date(0);
								c = dt;
								
							}
						}
					    catch(Exception e){
					    	Date dt = new Date(0);
					    	c = dt;
					    	log.info("ERROR:" + e.getMessage());
					    }
					    
					}else{
						c = sVariableValue;
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName);
					
					// A failure to store one variable is only logged; the loop goes on with the
					// next one.
					try{
					 processContextMap.put(sVariableName, c);
					}
					catch(Exception e){
						log.info("ERROR:" + e.getMessage());
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName+"  OK");
					
				}				
				
				log.info("sVariableName: " + sVariableName + " sVariableValue:"+sVariableValue);
			}			
			
			//Ustawienie wartości mapy contekstu 				
			shProcess.set_process_context(processContextMap);
			log.info("Ustawienie contextu zmiennej DocIds dla procesu :"+sProcName+"    OK");
			
			// Mirrors the final context to the database tables after it is set on the process and
			// before the start, so the stored values match what the first activities see.
			DBManagement dbm = new DBManagement();
			dbm.SaveVariableValuesToDB(pack, shProcess, processContextMap);
			
			// The locale entry is keyed by the new process's key and is created before the start.
			ProcessLocale.createProcessLocale(shProcess.key(), shProcess.name(), sProcessDefId);
			
			log.info("Starting process:"+sProcName);
			
			// Started only after the context is complete, so activities created by the start read
			// the supplied values.
			shProcess.start();
						
			log.info("Starting process:"+sProcName+" successful");			
			
			iRet = 0;
		}
		
		} catch (BaseException e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotConnected e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotEnabled e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (InvalidData e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (UpdateNotAllowed e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.info("Error in Creating process:" + e.getMessage()+" :"+ sProcName);
			log.error(e.getMessage(),e);
		} finally {
			// Runs on success and on every failure; a null admin interface tells disconnect to
			// close only the engine connection.
			disconnect(null, shConn);
		}
	return iRet;
	}

	/**
	 * Same flow as the four-argument CreateProcess. When bCompliteFirstActivity is true, each
	 * activity that is not yet started after the start is also marked through a direct update of
	 * its database row and then completed. Returns 0 only when all of that finishes; otherwise -1.
	 */
	@Override
	public int CreateProcess(String sUserName, String sPackageId,
			String sProcessDefId, String[] hmVariables, boolean bCompliteFirstActivity) {
		int iRet=-1;
		
		WfProcess shProcess= null;
		String sProcNameMask = "";

		org.enhydra.shark.xpdl.elements.Package pack = null;
		pack = SharkFunctions.getPackageManager().getPackage(sPackageId);		
		if(pack==null){ 	
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		}
		log.info("ok");
		SharkConnection shConn = null;
		shConn = Shark.getInstance().getSharkConnection();
		
		String sProcName = ""; 		
		log.info("Creating process......"+sPackageId + " " + sProcessDefId);
		
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		
		shProcess = shConn.createProcess(sPackageId,
		sProcessDefId);
		log.info("Creating process OK ..."+sPackageId + " " + sProcessDefId);
		WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
		if(null != wp){
			Tools tool = new Tools();
			HashMap hmIndecies = tool.GetMappingForStringArray(hmVariables);
						
			Tools.SetDefaultVariablesForCreateProcess(sUserName, shProcess, sProcessDefId, pack);
							
			//Get process context map
			Map processContextMap = shProcess.process_context();
			
			Iterator iterProcessVariable = processContextMap.keySet().iterator();
			log.info("processContextMap.keySet():"+processContextMap.keySet().size());
			log.info("Uzupełnienie danych dla procesu :"+sProcName+"......");
			while(iterProcessVariable.hasNext()){
				String sVariableValue = "";
				String sVariableName = (String)iterProcessVariable.next();
				
				String sIndexId = (String)hmIndecies.get(sVariableName);
				
				if (sIndexId != null && sIndexId.compareTo("") != 0) {					
	    			sVariableValue = sIndexId;							
					log.info("sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					log.info("Odczyt zmiennej dla procesu :"+sProcName+"| sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					Object c = processContextMap.get(sVariableName);
					if(c instanceof Double){
						try{
						log.info("double1:"+sVariableValue);
						sVariableValue = sVariableValue.replaceAll("[\\\\]","");
						sVariableValue = sVariableValue.replaceAll("[,]",".");
						sVariableValue = sVariableValue.replaceAll("[ ]","");
						log.info("double2:"+sVariableValue);
						Double d = new Double(sVariableValue);
						log.info("double:" + d);
						if(d==null)d=Double.valueOf("0");
						c = d;
						}catch(Exception e){
							Double d = new Double("0");
							c = Double.valueOf("0");
							log.error(e.getMessage(),e);
						}
					}else if(c instanceof Float){
						c = Float.valueOf(sVariableValue);
					}else if(c instanceof Long){
						c = new Long(sVariableValue);
					}else if(c instanceof Boolean){
						if(sVariableValue==null)sVariableValue = "NIE";
						if(sVariableValue.compareToIgnoreCase("TAK")==0 || sVariableValue.compareToIgnoreCase("on")==0 ){
							c = Boolean.valueOf(("true"));
						}else{
							
							c = Boolean.valueOf(("false"));
						}
					}else if(c instanceof Date){
						
						try{
							
							if(sVariableValue!=null && sVariableValue.compareToIgnoreCase("")!=0){
							Date dt = new Date(Date.parse(sVariableValue));
							c = dt;
							}else{
								Date dt = new Date(0);
								c = dt;
								
							}
						}
					    catch(Exception e){
					    	Date dt = new Date(0);
					    	c = dt;
					    	log.info("ERROR:" + e.getMessage());
					    }
					    
					}else{
						c = sVariableValue;
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName);
					
					try{
					 processContextMap.put(sVariableName, c);
					}
					catch(Exception e){
						log.info("ERROR:" + e.getMessage());
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName+"  OK");
					
				}				
				
				
				log.info("sVariableName: " + sVariableName + " sVariableValue:"+sVariableValue);
			}			
			
			//Ustawienie wartości mapy contekstu 				
			shProcess.set_process_context(processContextMap);
			log.info("Ustawienie contextu zmiennej DocIds dla procesu :"+sProcName+"    OK");
			
			DBManagement dbm = new DBManagement();
			dbm.SaveVariableValuesToDB(pack, shProcess, processContextMap);
			
			ProcessLocale.createProcessLocale(shProcess.key(), shProcess.name(), sProcessDefId);
			
			log.info("Starting process:"+sProcName);
			
			shProcess.start();
						
			log.info("Starting process:"+sProcName+" successful");
			
			if (bCompliteFirstActivity) {
				log.info("Zakonczenie uruchomionych zadan");
				// Reads the activities that the start left in the not-started state; usually these
				// are the process's first activities.
				WfActivityIterator oActivityIterator = shProcess.get_activities_in_state("open.not_running.not_started");
				WfActivity oActivity = null;
				
				// The count is read once, and exactly that many activities are taken from the
				// iterator.
				int nActivity = oActivityIterator.how_many();
				log.info("Liczba zadan do zakonczenia:" + nActivity);
				
				Connection con = null;
		        try {
		        	con = DBManagement.ConnectToDB();			            
		            for (int i = 0; i < nActivity; i++) {
		            	oActivity = oActivityIterator.get_next_object();
		            	log.info("Zakonczenie zadania: " + oActivity.key());
		            	
		            	// Writes this fixed state value into the activity's row before the engine
		            	// is asked to complete it; the activity key is inserted into the SQL text.
		            	String sQuerry = "update activities set state = 1000001 where id = '" + oActivity.key() + "'";
		            	Statement st = null;                
		                
		                try{
		                	st = con.createStatement();            	
		                	log.info(sQuerry);
			                int nResult = st.executeUpdate(sQuerry);
			                log.info("Zmienionych rekordów: " + nResult);
		                } catch(Exception e) {
		                	log.error(e.getMessage(),e);
		                } finally {
		                	if(st != null)
		                		try{
		                			st.close();
		                		}catch(SQLException sqle){
		                			log.error(sqle.getMessage(),sqle);
		                		}
		                }
		            	
		            	// Runs even when the update above failed, which is only logged. An
		            	// exception from complete leaves the loop for the outer catch and gives
		            	// -1, and later activities stay untouched.
		            	oActivity.complete();
		            }
		        } finally{
		        	// Closes the database connection used for the updates even when completing an
		        	// activity throws.
		        	DBManagement.CloseConnection(con);                 	
				}	            
			}
			iRet = 0;
		}
		
		} catch (BaseException e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotConnected e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotEnabled e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (InvalidData e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (UpdateNotAllowed e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.info("Error in Creating process:" + e.getMessage()+" :"+ sProcName);
			log.error(e.getMessage(),e);
		} finally {
			disconnect(null, shConn);
		}
	return iRet;
	}
	
	/**
	 * Follows the same steps as the four-argument CreateProcess but returns the new process's key
	 * instead of a status code. The key is captured right after creation, so it is returned even
	 * when later steps fail. An empty string comes back only when creation itself fails.
	 */
	@Override
	public String testingCreateProcess(String sUserName, String sPackageId,
			String sProcessDefId, String[] hmVariables) {
		
		String sRet = "";
		WfProcess shProcess= null;
		String sProcNameMask = "";

		org.enhydra.shark.xpdl.elements.Package pack = null;
		pack = SharkFunctions.getPackageManager().getPackage(sPackageId);		
		if(pack==null){ 	
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		}
		log.info("ok");
		SharkConnection shConn = null;
		shConn = Shark.getInstance().getSharkConnection();
		
		String sProcName = ""; 		
		log.info("Creating process......"+sPackageId + " " + sProcessDefId);
		
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		
		shProcess = shConn.createProcess(sPackageId,
		sProcessDefId);
		log.info("Process ID " + shProcess.key());
		// Captured before any variable handling, so a later failure still reports which instance
		// was created.
		sRet = shProcess.key();
		
		log.info("Creating process OK ..."+sPackageId + " " + sProcessDefId);
		WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
		if(null != wp){
			Tools tool = new Tools();
			HashMap hmIndecies = tool.GetMappingForStringArray(hmVariables);
			
			Tools.SetDefaultVariablesForCreateProcess(sUserName, shProcess, sProcessDefId, pack);
							
			//Get process context map
			Map processContextMap = shProcess.process_context();
			
			Iterator iterProcessVariable = processContextMap.keySet().iterator();
			log.info("processContextMap.keySet():"+processContextMap.keySet().size());
			log.info("Uzupełnienie danych dla procesu :"+sProcName+"......");
			while(iterProcessVariable.hasNext()){
				String sVariableValue = "";
				String sVariableName = (String)iterProcessVariable.next();
				
				String sIndexId = (String)hmIndecies.get(sVariableName);
				
				if (sIndexId != null && sIndexId.compareTo("") != 0) {					
	    			sVariableValue = sIndexId;							
					log.info("sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					log.info("Odczyt zmiennej dla procesu :"+sProcName+"| sVariableName:"+sVariableName+" sVariableValue:"+sVariableValue);
					
					Object c = processContextMap.get(sVariableName);
					if(c instanceof Double){
						try{
						log.info("double1:"+sVariableValue);
						sVariableValue = sVariableValue.replaceAll("[\\\\]","");
						sVariableValue = sVariableValue.replaceAll("[,]",".");
						sVariableValue = sVariableValue.replaceAll("[ ]","");
						log.info("double2:"+sVariableValue);
						Double d = new Double(sVariableValue);
						log.info("double:" + d);
						if(d==null)d=Double.valueOf("0");
						c = d;
						}catch(Exception e){
							Double d = new Double("0");
							c = Double.valueOf("0");
							log.error(e.getMessage(),e);
						}
					}else if(c instanceof Float){
						c = Float.valueOf(sVariableValue);
					}else if(c instanceof Long){
						c = new Long(sVariableValue);
					}else if(c instanceof Boolean){
						if(sVariableValue==null)sVariableValue = "NIE";
						if(sVariableValue.compareToIgnoreCase("TAK")==0 || sVariableValue.compareToIgnoreCase("on")==0 ){
							c = Boolean.valueOf(("true"));
						}else{
							
							c = Boolean.valueOf(("false"));
						}
					}else if(c instanceof Date){
						
						try{
							
							if(sVariableValue!=null && sVariableValue.compareToIgnoreCase("")!=0){
							Date dt = new Date(Date.parse(sVariableValue));
							c = dt;
							}else{
								Date dt = new Date(0);
								c = dt;
								
							}
						}
					    catch(Exception e){
					    	Date dt = new Date(0);
					    	c = dt;
					    	log.info("ERROR:" + e.getMessage());
					    }
					    
					}else{
						c = sVariableValue;
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName);
					
					try{
					 processContextMap.put(sVariableName, c);
					}
					catch(Exception e){
						log.info("ERROR:" + e.getMessage());
					}
					
					log.info("Ustawienie contextu dla procesu :"+sProcName+"  OK");
					
				}				
				
				log.info("sVariableName: " + sVariableName + " sVariableValue:"+sVariableValue);
			}			
			
			//Ustawienie wartości mapy contekstu 				
			shProcess.set_process_context(processContextMap);
			log.info("Ustawienie contextu zmiennej DocIds dla procesu :"+sProcName+"    OK");
			
			DBManagement dbm = new DBManagement();
			dbm.SaveVariableValuesToDB(pack, shProcess, processContextMap);
			
			ProcessLocale.createProcessLocale(shProcess.key(), shProcess.name(), sProcessDefId);
			
			log.info("Starting process:"+sProcName);
			
			shProcess.start();
						
			log.info("Starting process:"+sProcName+" successful");			
			
		}
		
		} catch (BaseException e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotConnected e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (NotEnabled e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (InvalidData e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (UpdateNotAllowed e) {
			log.info("Error in Creating process"+e.getMessage());
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.info("Error in Creating process:" + e.getMessage()+" :"+ sProcName);
			log.error(e.getMessage(),e);
		} finally {
			disconnect(null, shConn);
		}
	return sRet;
	}
	
	/**
	 * Connects both the engine and the execution administration. It moves every not-started
	 * activity of the given process to open.running, then returns the keys of all running
	 * activities joined by spaces, with a trailing space, such as "k1 k2 ". Any failure gives an
	 * empty string.
	 */
	@Override
	public String testingGetActivityID(String sUserName, String sPackageId,
			String sProcId) {
		WfProcess shProcess = null;
		ExecutionAdministration ea = null;
		SharkConnection shConn = Shark.getInstance().getSharkConnection();
		try {
			shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The scheduler user name is read from the engine properties with its double quotes
			// removed.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
			String password =  SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
			ea.connect(username, password, "KlientTestowy", null);
			
			shProcess = ea.getProcess(sProcId);
			
			WfActivity oActivity = null;
	    	WfActivityIterator oActivityIterator = shProcess.get_activities_in_state("open.not_running.not_started");	    	
	    	
	    	oActivity = null;
	    	log.info("STATE_OPEN_NOT_RUNNING_NOT_STARTED: " + oActivityIterator.how_many() + " zostana wystartowane");
	    	int iCnt = oActivityIterator.how_many();
	    	for(int z=0;z<iCnt;z++){
	    		oActivity = oActivityIterator.get_next_object();
	    		log.info("uruchamiam zadanie: " + oActivity.key());
	    		oActivity.change_state("open.running");  		
	    	}
	    	
	    	// Queried again after the state changes, so activities started just above are
	    	// included.
	    	oActivityIterator = shProcess.get_activities_in_state("open.running");
	    	log.info("STATE_OPEN_RUNNING:" + oActivityIterator.how_many());
	    	
	    	iCnt = oActivityIterator.how_many();
			String sRet = "";
			
	    	for(int z=0;z<iCnt;z++){
	    		oActivity = oActivityIterator.get_next_object();
	    		log.info("zadanie: " + oActivity.key()); 		
	    		sRet += oActivity.key().toString() + " ";
	    	}
	    	
	    	return sRet;
			
		 } catch (Exception e) {		
			log.info(e.getMessage());
			return "";
		} finally {
			disconnect(ea, shConn);
		}
	
	
	}
	/**
	 * Lists every transition of the process definition as "from;to;condition;EOL;" strings
	 * concatenated in definition order. Any failure gives an empty string, and both connections
	 * are closed in finally.
	 */
	@Override
	public String testingGetConditions(String sUserName, String sPackageId,
			String sProcessDefId) {
		
		String sRet = "";
		
		WfProcess shProcess= null;
		org.enhydra.shark.xpdl.elements.Package pack = null;
		pack = SharkFunctions.getPackageManager().getPackage(sPackageId);
		
		if(pack==null) 	
			pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		
		SharkConnection shConn = null;
		shConn = Shark.getInstance().getSharkConnection();
		ExecutionAdministration ea = null;
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
		String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);		
		ea.connect(username, password, "KlientTestowy", null);

		WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);			
		
		
		Transitions transitions = wp.getTransitions();
		for(int i = 0; i < transitions.size(); i++){
			 Transition trans = (Transition)transitions.get(i);
			 Condition cCond = trans.getCondition();
			 sRet += trans.getFrom() + ";" + trans.getTo() + ";" + cCond.toValue() + ";EOL;";
		}
		
		 } catch (Exception e) {
			 log.info(e.getMessage());
			return "";
		 } finally {
			disconnect(ea, shConn);
		}
		
		return sRet;
	}
		
	/**
	 * Finds the user's assignment for the given process and activity and applies each "name=value"
	 * variable to the process context. The value is converted by Tools.SetObjectValue according to
	 * the variable's current value. It then sets that context as the activity result and completes
	 * the activity. Returns 0 on success and 1 on any failure.
	 */
	@Override
	public int testingAcceptActivity(String userName, String packageId,
			String processDefId, String processId, String activityId,
			String[] ssVariables) {
		
		SharkConnection shConn = Shark.getInstance().getSharkConnection();
		ExecutionAdministration ea = null;
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
		String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		ea.connect(username, password, "KlientTestowy", null);
		
		WfAssignment wfAssignment = ea.getAssignment(processId, activityId, userName);
		WfActivity wfActivity = wfAssignment.activity();
		Map processContextMap = wfActivity.process_context();
		Map activityDBContextMap = new HashMap();
		activityDBContextMap = wfActivity.process_context();
		
		for(int i=0;i<ssVariables.length;i++){
			// Splits at the first '=', so "amount=10=5" gives the name "amount" and the value
			// "10=5". An entry without '=' throws, and the method returns 1.
			String sName = ssVariables[i].substring(0,ssVariables[i].indexOf("="));
			String sValue = ssVariables[i].substring(ssVariables[i].indexOf("=") + 1);
			log.info("parametr " + sName + " = " + sValue);			
			Object c = processContextMap.get(sName);
			c = Tools.SetObjectValue(c, sValue);
			processContextMap.put(sName, c);			
		}
		
		wfActivity.set_result(processContextMap);
		wfActivity.complete();
		
		 } catch (Exception e) {
			 log.info(e.getMessage());
			 return 1;
		 } finally {
			disconnect(ea, shConn);
		}	
		return 0;
	}
	/**
	 * Returns the state string of the activity assigned to the user, or null when the assignment
	 * cannot be found or any call fails.
	 */
	@Override
	public String testingGetActivityState(String sUserName, String sPackageId,
			String sProcessId, String sActivityId) {
		String sRet = null;
	
		SharkConnection shConn = Shark.getInstance().getSharkConnection();
		ExecutionAdministration ea = null;
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
		String password =  SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		ea.connect(username, password, "KlientTestowy", null);
		
		WfAssignment wfAssignment = ea.getAssignment(sProcessId, sActivityId, sUserName);
		WfActivity wfActivity = wfAssignment.activity();		
		sRet = wfActivity.state();
		
		 } catch (Exception e) {
			 log.info(e.getMessage());
			 return null;
		 } finally {
			disconnect(ea, shConn);
		}
		return sRet;
	}

	/**
	 * Returns the state string of the process instance with the given id, or null on any failure;
	 * both connections are released in finally.
	 */
	@Override
	public String testingGetProcessState(String sUserName, String sPackageId,
			String sProcessId) {
		String sRet = null;
		
		SharkConnection shConn = Shark.getInstance().getSharkConnection();
		ExecutionAdministration ea = null;
		try {
		shConn.connect("admin", SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD),"KlientTestowy", "");
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
		String password =  SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		WfProcess shProcess= null;
		ea.connect(username, password, "KlientTestowy", null);
		
		shProcess = ea.getProcess(sProcessId);
		sRet = shProcess.state();
		
		 } catch (Exception e) {
			 log.info(e.getMessage());
			 return null;
		 } finally {
			disconnect(ea, shConn);
		}
		return sRet;
		
	}

	/**
	 * Merges the index definitions of all document classes into one entry per index name,
	 * "name;type". A "list" type is expanded to "list:a:b:" with its values. When a later class
	 * defines the same name with a different type, its class id and type are appended. For
	 * example, "number" in class 1 and "text" in class 2 give "AMOUNT;number;2:text". The result
	 * order is the HashMap's.
	 */
	@Override
	public String[] GetIndexesMetaData() {
		DBManagement dbm = new DBManagement();
		Map<String,String> map =new HashMap<String,String>();
		
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		List<DocumentClass> docClasses = dcs.getAll();
		for (DocumentClass docClassTable : docClasses) {
			List<IndexTable> indexes = dbm.GetAllIndecies(docClassTable.getId().toString());
			for (IndexTable indexTable : indexes) {
				String name = indexTable.getIndexName();
				String type = indexTable.getIndexType();
				// Only the exact type "list", ignoring case, is expanded. Each value is followed
				// by a colon, so the text always ends with one.
				if(type.compareToIgnoreCase("list")==0){
					type += ":";
					for(String val: indexTable.getValues()){
						type += val+":";
					}
				}
				// The comparison is against the whole stored text. Once a conflict has been
				// appended, a later class with one of the earlier types still differs and is
				// appended again: "number;2:text;3:number".
				if(map.containsKey(name) && !type.equals(map.get(name))){
					type = map.get(name)+";"+docClassTable.getId()+":"+type;
				}
				map.put(name, type);
			}
		}
		List<String> result = new ArrayList<String>(map.size());
		for(String name : map.keySet()){
			result.add(name+";"+map.get(name));
		}
		return result.toArray(new String[result.size()]);
	}

	/** Disconnects the admin connection (when there is one) and the engine connection; a failure is only logged. */
	private static void disconnect(ExecutionAdministration ea, SharkConnection shConn) {
		try {
			if (ea != null)
				ea.disconnect();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		// A separate try block, so a failure while disconnecting the admin interface does not stop
		// the engine connection from being closed.
		try {
			shConn.disconnect();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
}
