/*
 * Struts action, for administrators only, that grants a user or group rights to one document
 * class, or attaches an interface protector to it, and then shows the class's protection list
 * again. For standard protection it refuses a resource that already holds full rights to all
 * document classes or a partial right to this class. It then writes the right-tree entries through
 * DocClassProtectionHelper.addRight and optionally stores an SQL-like index condition. Finally it
 * creates or deletes the class protection definition, depending on the right level. The static
 * nested helper holds the right-writing, validation and condition-text routines, and the finally
 * block always reloads the protection list.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassConditionProtectionTable;
import com.talrarex.database.IndexTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dodawanie uprawnień do klasy dokumentów
 */
public class AddDocClassProtectionAction extends Action{
	/*
	 * Obiekt loggera Logger inicjowany jest poprzez metode getLogger z pakietu slf4j. W
	 * metode tej jako parametr przekazywana jest nazwa klasy wewnatrz ktorej uzywamy
	 * loggera.
	 */
	private static final Logger log = LoggerFactory.getLogger(AddDocClassProtectionAction.class);
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{										
		I18N oMessage = new I18N(request);
		log.info("******************************AddDocClassProtectionAction********************");
		HttpSession session = request.getSession(false);
		// No session or no username goes to disconnect, and a logged-in non-administrator goes to
		// welcome; both checks happen before any parameter is read.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
			return mapping.findForward("welcome");
		}
	
		ProtectionForm protectionForm = (ProtectionForm) form;
		
		String docclassId = request.getParameter("docclassId");
		String protectionSource = request.getParameter("protectionSource");
		
		try
		{
			// Each validation failure throws an IllegalArgumentException, and the catch block
			// shows its message on the page as the error.
			if (StringUtils.isBlank(docclassId)) {
				throw new IllegalArgumentException(oMessage.getString("protection.docClassId.error"));
			}
			
			if (protectionSource.equalsIgnoreCase("standardProtection"))
			{
				if(StringUtils.isBlank(protectionForm.getUserName())) {
					throw new IllegalArgumentException(oMessage.getString("protection.resource.error"));
				}
				
				String isGroup = protectionForm.getIsGroup();
				boolean bGroup = (new Boolean(isGroup)).booleanValue();
				
				// A FULL right on the parent node System.Archive.DocClasses makes the grant fail
				// with the override message.
				int allDocClassesRight = Authorization.CheckRight("System.Archive.DocClasses", protectionForm.getUserName(), bGroup, false);
				if(allDocClassesRight == Authorization.FULL){
					throw new IllegalArgumentException(oMessage.getString("protection.error.override"));
				}
				
				// A PARTIAL result on this class's node means the resource already has a
				// protection for it, and the error names that resource.
				int docClassesRight = Authorization.CheckRight("System.Archive.DocClasses." + docclassId, protectionForm.getUserName(), bGroup, true);
				if(docClassesRight == Authorization.PARTIAL){
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.exists", new Object[]{protectionForm.getUserName()}));
				}
				
				// Without a condition, only validate and addRight run. With one, the condition
				// type and index settings are checked first, then the rights are written, and the
				// condition row is stored after them.
				boolean isCondition = protectionForm.getConditionRight();
				
				if(!isCondition){
					DocClassProtectionHelper.validate(protectionForm);
					
					DocClassProtectionHelper.addRight(request, protectionForm, docclassId, protectionSource, bGroup);
				}else{
					String conditionType = protectionForm.getConditionType();
					String indexValues = protectionForm.getIndexValues();	
					String indexId = protectionForm.getIndexId();
					
					if (Tools.isNullOrEmpty(conditionType)) {
						throw new IllegalArgumentException(oMessage.getString("protection.typeCondition.error"));					
					}
					
					// The index type is only needed for the BOOLEAN value check; getIndexType
					// returns null for a blank or unknown index id, and null skips that check.
					DocumentAuthorizationConditionType authorizationType = DocumentAuthorizationConditionType.getType(conditionType);
					IndexType indexType = DocClassProtectionHelper.getIndexType(indexId);
					
					DocClassProtectionHelper.checkRelevantConditionTypeSettings(authorizationType, indexValues, indexId, indexType);
					
					DocClassProtectionHelper.addRight(request, protectionForm, docclassId, protectionSource, bGroup);
					
					//zapis warunku uprawnienia do bazy
					String condition = DocClassProtectionHelper.prepareCondition(protectionForm, authorizationType);
					
					DBManagement dbm = new DBManagement();
					DocClassConditionProtectionTable docClassConditionProtectionTable = new DocClassConditionProtectionTable(docclassId, protectionForm.getUserName(), 
							String.valueOf(bGroup), authorizationType.getValue(), condition);
					// The stored row links the class, the resource, the group flag, the condition
					// type value and the condition text; the text is null for types that
					// prepareCondition does not handle.
					dbm.addDocClassConditionProtection(docClassConditionProtectionTable);
				}
				
				// Any level other than none gets a class protection definition with the default
				// logical connection; level none removes the definition for this class and
				// resource instead.
				if (!protectionForm.getRightLevel().equals("none")) {
					addDocumentClassProtectionDef(Long.valueOf(docclassId), bGroup, protectionForm.getUserName(), DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION);
				}else{
					DocClassProtectionHelper.deleteAllDocClassProtections(protectionForm, docclassId, bGroup);
				}
				
			}else if (protectionSource.equalsIgnoreCase("interfaceProtection")){
				
				// Interface protection stores only a class-to-protector row; an empty protector
				// writes nothing and still reports success.
				String sProtector = protectionForm.getProtector();
				if (!Tools.isNullOrEmpty(sProtector)) {
					
					DBManagement dbm = new DBManagement();
					DocClassConditionProtectionTable docClassConditionProtectionTable = new DocClassConditionProtectionTable(docclassId, sProtector);
					dbm.addDocClassConditionProtection(docClassConditionProtectionTable); //uprawnienie do interfejsu
				}
			}
			
			request.setAttribute("messageType","success");
			request.setAttribute("message", oMessage.getString("Pomyslnie_dodano_uprawnienia_do_klasy_dokumentow"));
			request.setAttribute("auditSuccess", true);
		}
		catch(Exception iae)
		{
			request.setAttribute("messageType","error");
			request.setAttribute("message",iae.getMessage());
		}
		finally
		{
			// Runs on success and failure alike, so the page always gets back the current
			// protection list, the class id and the source.
			ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			request.setAttribute("alDocClassProtection",alDocClassProtection);
			request.setAttribute("docclassId",docclassId);
			request.setAttribute("protectionSource", protectionSource);
		}
		
		return mapping.findForward("showNewDocClassProtections");
	}
		
	/**
	 * Creates the class protection definition keyed by class id, group flag and resource id; a
	 * blank logicalConnection falls back to DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION.
	 */
	public static void addDocumentClassProtectionDef(Long docClassId, boolean isGroup, String resourceId, String logicalConnection) {
		
		if (StringUtils.isBlank(logicalConnection)) {
			logicalConnection = DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
		}
		
		DocumentClassProtection dcp = new DocumentClassProtection();
		DocumentClassProtectionPk pk = new DocumentClassProtectionPk(docClassId, isGroup, resourceId);
		dcp.setPk(pk);
		dcp.setLogicalConnection(logicalConnection);
		
		DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
		dps.createDocumentClassProtection(dcp);
	}
	
	public static class DocClassProtectionHelper {
		
		/**
		 * Returns null for a blank id, and also when the id is not a number or the lookup fails,
		 * in which case the error is logged first.
		 */
		public static IndexType getIndexType(String indexId) {
			if (StringUtils.isBlank(indexId)) {
				return null;
			}
			try {
				DocumentClassIndexFinder dcif = FinderFactory.getDocumentClassIndexFinder();
				return dcif.get(new Long(indexId)).getType();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			return null;
		}
		
		/**
		 * COMPAREVALUES builds a full comparison, the four USEROUS-family types store only the
		 * index column name, and any other type gets null.
		 */
		public static String prepareCondition(final ProtectionForm protectionForm,
											  final DocumentAuthorizationConditionType type) {
			switch (type){
				case COMPAREVALUES:
					return prepareCompareCondition(protectionForm);
				case USEROUS:
				case USERSUBOUS:
				case USEROUSYMBOLS:
				case USERSUBOUSYMBOLS:
					return indexColumn(protectionForm);
				default:
					return null;
			}
		}

		/** The index table column of the form's index; the index id must be a number. */
		private static String indexColumn(final ProtectionForm protectionForm) {
			// Only all-digit ids pass, so the column name carries no other characters into the
			// condition text; id 12 gives idx00012, while 12a or a null id throws.
			if (protectionForm.getIndexId() == null || !protectionForm.getIndexId().matches("\\d+"))
				throw new IllegalArgumentException("Invalid index id");
			return "idx000"+protectionForm.getIndexId();
		}
		
		public static String prepareCompareCondition(final ProtectionForm protectionForm) {
			String sCondition = null;
			String sIndexId = indexColumn(protectionForm);
			// The operator must be one or two of the characters <, >, = and !, or one of LIKE, IN,
			// NOT LIKE and NOT IN in any case, optionally padded with spaces; anything else
			// throws.
			if (protectionForm.getVarOperator() == null
					|| !protectionForm.getVarOperator().matches("\\s*([<>=!]{1,2}|(?i:(NOT\\s+)?(LIKE|IN)))\\s*"))
				throw new IllegalArgumentException("Invalid condition operator");
			// Single quotes in the value are doubled so that the value stays inside its quoted
			// literal; it's becomes it''s.
			String sValue = StringUtils.replace(protectionForm.getIndexValues(), "'", "''");
			
			// Only an operator that equals LIKE or IN ignoring case, with no padding, takes a
			// special branch; NOT LIKE, NOT IN and padded forms reach the generic form at the end.
			if (protectionForm.getVarOperator().compareToIgnoreCase("LIKE")==0) {
				
				// Asterisks act as wildcards and become %, so ab* turns into ab%.
				if  (sValue.indexOf("*")!=-1 || sValue.indexOf("%")!=-1)
					sValue = sValue.replace('*', '%');
					
			} else if (protectionForm.getVarOperator().compareToIgnoreCase("IN")==0) {
				/*
				 * w przypadku operatora porównującego z podanymi wartościami należy je podzielić i osobno sprawdzić
				 */
				String sValueLines[] = sValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
				
				// IN takes one value per line; with index 7 and the lines a, b, an empty line and
				// c, the result is idx0007 IN ('a','b','c').
				StringBuilder sbCondition = new StringBuilder(sIndexId);
				sbCondition.append(" IN (");
				for (String sValueLine:sValueLines) 
					if (!Tools.isNullOrEmpty(sValueLine)) {
						sbCondition.append("'");
						sbCondition.append(sValueLine);
						sbCondition.append("',");
					}
				
				// Removes the comma after the last value; if every line was empty, nothing was
				// appended and the result is idx0007 IN ().
				if (sbCondition.charAt(sbCondition.length() - 1) == ',')
					sbCondition.deleteCharAt(sbCondition.length()-1);
				
				sbCondition.append(")");
				sCondition = sbCondition.toString();
			}
			
			// Every other operator, and LIKE after its wildcard change, gives column, operator and
			// quoted value, for example idx0007 >= '10'.
			if (sCondition==null)
				sCondition = sIndexId + " " + protectionForm.getVarOperator() + " '" + sValue + "'";				
			
			return sCondition;
		}
		
		/**
		 * Writes the rights and then refreshes alDocClassProtection in the request; execute sets
		 * the same attribute again in its finally block.
		 */
		public static void addRight(HttpServletRequest request, ProtectionForm protectionForm, String docclassId, 
				String protectionSource, boolean bGroup) throws SQLException {
			
			addRight(protectionForm, docclassId, bGroup);
					
			ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			request.setAttribute("alDocClassProtection",alDocClassProtection);
		}
		
		/**
		 * Level none must carry at least one of adding in the archive, adding in a process or
		 * showing all documents, and it always clears the printing right.
		 */
		public static void validate(ProtectionForm protectionForm) {
			if (protectionForm.getRightLevel().equals("none")) {
				if (!protectionForm.getAddDocumentInArchive() && !protectionForm.getAddDocumentInProcess() && !protectionForm.getShowAllDocumentsRight()) {
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noneCannotBeEmpty"));
				}
				protectionForm.setPrintingRight(false);
			}
		}
		
		/**
		 * The levels nest: read adds .read; modify adds .modify and .read; delete adds .delete,
		 * .modify and .read; none adds only the class's own node. For adding documents, both boxes
		 * map to .release, archive only to .release.archive, and process only to .release.process.
		 * The printing, show-all-documents and detach settings are applied after that.
		 */
		public static void addRight (final ProtectionForm protectionForm, String docclassId, final boolean bGroup) {
			if (protectionForm.getRightLevel().equals("none")){
				Authorization.AddRight("System.Archive.DocClasses." + docclassId, protectionForm.getUserName(), bGroup, true);
			}
			
			if (protectionForm.getRightLevel().compareTo("read")==0) {
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + "." + protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);
			}
			
			if (protectionForm.getRightLevel().compareTo("modify")==0)
			{
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + "." + protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);	
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + ".read", protectionForm.getUserName(), bGroup, true);	
			}
			
			if (protectionForm.getRightLevel().compareTo("delete")==0)
			{
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + "." + protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + ".modify", protectionForm.getUserName(), bGroup, true);
				Authorization.AddRight("System.Archive.DocClasses." + docclassId + ".read", protectionForm.getUserName(), bGroup, true);	
			}
			
			if (protectionForm.getAddDocumentInArchive() || protectionForm.getAddDocumentInProcess()) {
				if (protectionForm.getAddDocumentInArchive() && protectionForm.getAddDocumentInProcess()) {
					Authorization.addRight("System.Archive.DocClasses." + docclassId + "." + "release", protectionForm.getUserName(), bGroup);
				} else if (protectionForm.getAddDocumentInArchive()) {
					Authorization.addRight("System.Archive.DocClasses." + docclassId + "." + "release" + "." + "archive", protectionForm.getUserName(), bGroup);				
				} else if (protectionForm.getAddDocumentInProcess()) {
					Authorization.addRight("System.Archive.DocClasses." + docclassId + "." + "release" + "." + "process", protectionForm.getUserName(), bGroup);				
				}
			}
			
			createSubRight(protectionForm, docclassId, bGroup, protectionForm.getPrintingRight(), ".printing");
			createSubRight(protectionForm, docclassId, bGroup, protectionForm.getShowAllDocumentsRight(), ".tasks");
			createDocumentDetachSubRight(protectionForm, Long.valueOf(docclassId), bGroup);
		}
		
		private static void createSubRight(ProtectionForm protectionForm,
				String docclassId, boolean bGroup, Boolean printingRight, String subRight) {
			// A null flag counts as unchecked, so no sub right is added for it.
			if (printingRight != null && printingRight) {
				Authorization.addRight("System.Archive.DocClasses." + docclassId + subRight, protectionForm.getUserName(), bGroup);
			}
		}
		
		private static void createDocumentDetachSubRight(ProtectionForm protectionForm, Long docClassId, boolean bGroup) {
			// Nothing changes when the requested detach type equals the current one. Otherwise
			// DEFAULT removes both specific rights, while ALWAYS or ONLY_ADDED_HERE first removes
			// the other specific right if it is the current one and then adds its own.
			DocumentDetachProtectionTypes actualDocumentDetachRight = Authorization.getDocumentDetachRight(docClassId, protectionForm.getUserName(), bGroup, true);
			if(!actualDocumentDetachRight.getType().equals(protectionForm.getDocumentDetach())){
				if(DocumentDetachProtectionTypes.DEFAULT.getType().equals(protectionForm.getDocumentDetach())){
					deleteDocumentDetachRight(protectionForm, docClassId,bGroup,DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath());
					deleteDocumentDetachRight(protectionForm, docClassId,bGroup,DocumentDetachProtectionTypes.ALWAYS.getRightSubPath());
				} 
				else if(DocumentDetachProtectionTypes.ALWAYS.getType().equals(protectionForm.getDocumentDetach())){
					if(actualDocumentDetachRight == DocumentDetachProtectionTypes.ONLY_ADDED_HERE){
						deleteDocumentDetachRight(protectionForm, docClassId,bGroup,DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath());
					}
					Authorization.addRight("System.Archive.DocClasses." + docClassId + "." + DocumentDetachProtectionTypes.ALWAYS.getRightSubPath(), protectionForm.getUserName(), bGroup);
				} 
				else if(DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType().equals(protectionForm.getDocumentDetach())){
					if(actualDocumentDetachRight == DocumentDetachProtectionTypes.ALWAYS){
						deleteDocumentDetachRight(protectionForm, docClassId,bGroup,DocumentDetachProtectionTypes.ALWAYS.getRightSubPath());
					}
					Authorization.addRight("System.Archive.DocClasses." + docClassId + "." + DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath(), protectionForm.getUserName(), bGroup);
				}
			}
			
		}
		
		private static void deleteDocumentDetachRight(ProtectionForm protectionForm, Long docClassId, boolean bGroup, String subPath){
			Authorization.deleteRight("System.Archive.DocClasses." + docClassId + "." + subPath, protectionForm.getUserName(), bGroup);
		}
		
		public static void checkRelevantConditionTypeSettings(final DocumentAuthorizationConditionType authorizationType, 
																final String indexValues, 
																final String indexId,
																final IndexType indexType) {
			
			// COMPAREVALUES has no break, so after its own checks it falls through to the index
			// check it shares with the four other condition types; types not listed pass
			// unchecked.
			switch (authorizationType){
			case COMPAREVALUES:
				if (StringUtils.isBlank(indexId))
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noIndexSelected"));
				// For a BOOLEAN index the value must read true or false ignoring case, so TRUE
				// passes and yes throws; an unknown index type skips this check.
				if(indexType == IndexType.BOOLEAN){
					String value = indexValues.toLowerCase();
					if(!value.equals("true") && !value.equals("false")){
						throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.booleanConditionValue.error"));
					}
				}
			case USEROUS:
			case USERSUBOUS:
			case USEROUSYMBOLS:
			case USERSUBOUSYMBOLS:	
				if (StringUtils.isBlank(indexId))
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noIndexSelected"));	
				break;
			default:
					break;
			}
		}
	
		/**
		 * Builds the same idx000 prefix as indexColumn, but without checking the id.
		 */
		public static String getIndexColumnName(String indexId){
			return "idx000" + indexId;
		}

		/**
		 * Returns the digits after the first idx000 in the condition, so idx00012 = 'a' gives 12;
		 * returns null for an empty condition or one without an index column.
		 */
		public static String getIndexFromCondition(String condition){
			if(StringUtils.isEmpty(condition)){
				return null;
			}
			Pattern patter = Pattern.compile("[i][d][x][0][0][0]\\d+");			
			Matcher m = patter.matcher(condition);
			if(m.find()){
				String indexColumnName = m.group();
				return indexColumnName.replace("idx000", "");
			}
			return null;
		}
		
		/*
		 * Zamienia w warunku nazwy kolumn indeksów na nazwy indeksów
		 */
		public static String buildCondition(DocumentProtection docClassConditionProtectionTable){
			String condition = docClassConditionProtectionTable.getCondition();
			
			
			if(condition == null){
				return "";
			}
			Pattern patter = Pattern.compile("[i][d][x][0][0][0]\\d+");
			
			Matcher m = patter.matcher(condition);
			// Each index column found in the stored condition is replaced by the index name read
			// from the database, so idx0007 > '5' becomes the name of index 7 followed by > '5'.
			// If an index row is missing, the condition is returned with only the earlier
			// replacements.
			while(m.find()){
				String idxName = m.group();
				log.info(idxName);
				String idxid = idxName.replace("idx000", "");
				log.info(idxid);
				IndexTable it = DBManagement.getIndex(idxid);
				if(it == null){
					return condition;
				}
				String name = it.getIndexName();
				// replaceAll swaps every occurrence of this column name, not just the one the
				// matcher found.
				condition = condition.replaceAll(idxName, name);
			}
			return condition;
		}

		/**
		 * Returns the stored logical connection of the resource's class protection, or the default
		 * when none exists.
		 */
		public static String getConditionsLogicalConn(final Long docClassId, final boolean isGroup, final String resourceId) {
			DocumentProtectionService dpService = SpringContext.getBean(DocumentProtectionService.class);
			DocumentClassProtectionPk dcpPk = new DocumentClassProtectionPk(docClassId, isGroup, resourceId);
			DocumentClassProtection dcp = dpService.getDocumentClassProtection(dcpPk);
			return (dcp != null) ? dcp.getLogicalConnection() : DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
		}
		
		/**
		 * Deletes the class protection definition for this class and the form's resource; execute
		 * calls it when the right level is none.
		 */
		public static void deleteAllDocClassProtections(ProtectionForm protectionForm, String docclassId, boolean bGroup) {
			DocumentProtectionService documentProtectionService = SpringContext.getBean(DocumentProtectionService.class);
			DocumentClassProtectionPk documentClassProtectionId = new DocumentClassProtectionPk(Long.valueOf(docclassId), bGroup, protectionForm.getUserName());
			documentProtectionService.deleteDocumentClassProtection(documentClassProtectionId);
		}
		
	}
}
