/*
 * Fills a PDF form template with the values of a workflow process's variables and stores the
 * result as a new archived file. It then appends the new file id to the process variable DocIds,
 * saves index values for the document class, and hands the view a list describing every file in
 * DocIds. execute collects request parameters and calls AddDocumentFromTemplate. That method loads
 * the fonts and reads the process context; when the template or document class is missing it only
 * lists the DocIds files. Otherwise process variable names from the definition are matched to form
 * field names by findVariablesInPDF, and insertToPDF formats and writes each value. The fonts and
 * name arrays are instance fields that AddDocumentFromTemplate sets before the helpers read them,
 * so that method is synchronized to keep concurrent requests on the same action instance from
 * overwriting them mid-run.
 */
package com.talrarex.struts.action;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.struts.form.AddDocumentTemplateForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class AddDocumentFromTemplateAction extends Action{
	public static Logger log=Logger.getLogger(AddDocumentFromTemplateAction.class);
	/**
	 * Names of every form field in the template being stamped; findVariablesInPDF scans this
	 * array, so it must be set from the current template first.
	 */
	private String[] pdfFormFields;
	/**
	 * Variable names declared by the process definition, sorted alphabetically so variables are
	 * filled in that order.
	 */
	private String[] sProcessVariablesNames;
	/**
	 * Reset to null and reloaded on each call; stays null if neither font location can be read.
	 */
	private BaseFont barcodeFont;
	/**
	 * Not reset per call, so if loading fails it keeps whatever an earlier call loaded.
	 */
	private BaseFont defaultFont;
	
	/**
	 * The fixed prefix lets these diagnostic lines be picked out of the debug log.
	 */
	private void logOneString(String s)
	{
		log.debug("tag 123:: - "+s);
	}
	
	
	/**
	 * Returns every form field name tied to one process variable, or an empty array. Matching uses
	 * substrings, so one variable can feed several fields, and a prefix test such as
	 * "barcode_"+name also matches longer names that merely start with it.
	 */
	private String[] findVariablesInPDF(String sVariableName)
	{
		ArrayList<String> sPDFVariableName = new ArrayList<String>(1);
		int len = pdfFormFields.length;
		String tmp = "";
  
		for (int i=0; i<len;i++)
		{   
			tmp = pdfFormFields[i];   
			// A field matches in these cases: it contains "."+name+"[" (e.g. "form1.kwota[0]" for
			// "kwota"); it equals the name ignoring case; it starts with name+"."; or it carries
			// one of the barcode_, fullname_, osoba_ or realusername_ prefixes directly before the
			// name.
			if (   ( tmp.indexOf("."+sVariableName+"[")>-1 ) 
				 
					|| tmp.compareToIgnoreCase(sVariableName) ==0   
					    ||  ( tmp.indexOf(sVariableName+".") ==0 ) 

	    || ( tmp.indexOf("barcode_"+sVariableName) >-1 ) 
	    || ( tmp.indexOf("barcode_"+sVariableName+"[") >-1 )
	    || ( tmp.indexOf("barcode_"+sVariableName+".") ==0 ) 
			
			    || ( tmp.indexOf("fullname_"+sVariableName+"[") >-1 ) 
			    || ( tmp.indexOf("fullname_"+sVariableName+"." ) >-1 ) 

		    || ( tmp.indexOf("osoba_"+sVariableName+"[") >-1 )
		    || ( tmp.indexOf("osoba_"+sVariableName+".") ==0 ) 
					    						    
		    || ( tmp.indexOf("realusername_"+sVariableName+"[") >-1 ) 
		    || ( tmp.indexOf("realusername_"+sVariableName+".") ==0 ) 
			)
			{ 
				sPDFVariableName.add(tmp);
			}
		}
		return sPDFVariableName.toArray(new String[0]);
	}
	
	/**
	 * Applies one property to each listed field; a failure is logged for that field and the loop
	 * carries on. The null instance argument makes iText apply the property to every widget of the
	 * field.
	 */
	private void setFieldsProperties(AcroFields pdfForm, String[] PDFVariablesNames, String name, Object value)
	{
		// GETS A STRING ARRAY OF PDF VARIABLE NAMES
		int len = PDFVariablesNames.length;
		for (int i=0; i<len; i++)
		{ 
			if  (!pdfForm.setFieldProperty(PDFVariablesNames[i], name, value, null) )
				log.error("NIE uda\u253c\u00e9o si\u2500\u00d6 ustawi\u2500\u00e7 Property pola "+PDFVariablesNames[i]);
		}
	}
	
	private void setFieldProperty(AcroFields pdfForm, String PDFVariableName, String name, Object value)
	{
		if  (!pdfForm.setFieldProperty(PDFVariableName, name, value, null) )
			log.error("NIE uda\u253c\u00e9o si\u2500\u00d6 ustawi\u2500\u00e7 Property pola "+PDFVariableName);
	}

	/**
	 * Exceptions from setField are logged and swallowed, so one bad field does not stop the rest
	 * of the form being filled.
	 */
	private void insertToPDF(AcroFields pdfForm, String PDFVariableName, String sVariableValue)
	{
		try
		{
			pdfForm.setField(PDFVariableName, sVariableValue);
		}
		catch(Exception e)
		{
			log.error("ERROR: Wstawianie "+sVariableValue+" do szablonu PDF-a na miejsce: "+PDFVariableName+" : "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * True when the variable name starts right after one of the user prefixes. For example, with
	 * "form.osoba_kierownik[0]" and "kierownik", osoba_ is at 5 and the name at 11, and 5 + 6 =
	 * 11.
	 */
	private boolean isUserId(String sVariableName, String PDFVariable)
	{
		int zm_i = PDFVariable.indexOf(sVariableName);
		int tag_i = PDFVariable.indexOf("osoba_");
		int tag_i2 = PDFVariable.indexOf("realusername_");
		int tag_i3 = PDFVariable.indexOf("fullname_");
		
		if ((tag_i + "osoba_".length()==zm_i)
			    	  || (tag_i2 + "realusername_".length()==zm_i)
			    	  || (tag_i3 + "fullname_".length()==zm_i) 
		    		  )
			return true;
		else
			return false;
	}
	
	
	/**
	 * Formats the value once and maps listed user variables to real names. It then writes the
	 * value to each field, choosing the barcode font or a real-name lookup per field name.
	 */
	private void insertToPDF(AcroFields pdfForm, Object objValue, String sVariableName, String[] PDFVariablesNames)
	{
		log.debug("insertToPDF:"+sVariableName);
		
		
		int len = PDFVariablesNames.length;
		BaseFont tmp = defaultFont;
		String str = format(objValue, sVariableName);
		
		str = evalUserOld(sVariableName, str);
		
	    for (int i=0; i<len; i++)
		{ 
	    	if ( (PDFVariablesNames[i].indexOf("barcode_")>-1) 
	    	     ||PDFVariablesNames[i].indexOf("nr_wniosku")>-1 
	    	     )
	    	{
	    		// Barcode and nr_wniosku fields get the barcode font and asterisk-wrapped text,
	    		// e.g. "123" becomes "*123*".
	    		tmp = barcodeFont;
	    		str = "*"+str+"*";
	    	}
	    	
	    	// Fields prefixed osoba_, realusername_ or fullname_ show the user's real name instead
	    	// of the login.
	    	if (isUserId(sVariableName, PDFVariablesNames[i]))
	    		 str = tryGetRealName(str);
	    	
	    	// The font is set before the value so the appearance that setField builds uses it.
	    	setFieldProperty(pdfForm, PDFVariablesNames[i], "textfont", tmp);
	    	
	    	insertToPDF(pdfForm, PDFVariablesNames[i], str);
	    	
		}
	}
	
	/**
	 * Looks the login up in Shark's user administration. If the lookup throws, the login itself is
	 * returned, so "jkowal" stays "jkowal".
	 */
	private String tryGetRealName(String user)
	{
	  String sRealName="";	
	  
	  try
	  {
		  sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(user);
	  }
	  catch (Exception ex)
	  {
		  log.error("Nie udało się pobrać RealName dla: "+user+ex.getLocalizedMessage());
		  sRealName = user;
	  }	
		
	  return sRealName;
	}
	
	/**
	 * Only for the listed variable names (compared ignoring case) is the value taken as a login
	 * and replaced by a real name; any other value passes through unchanged.
	 */
	private String evalUserOld(String sVariableName, String sVariableValue)
	{
		String tmp = sVariableValue;
		
		if (
				sVariableName.compareToIgnoreCase("22nr_asm22") == 0
			||  sVariableName.compareToIgnoreCase("22nr_rsm22") == 0
			||  sVariableName.compareToIgnoreCase("osoba_odpowiedzialna") == 0
			||  sVariableName.compareToIgnoreCase("przelozony") == 0
			||  sVariableName.compareToIgnoreCase("ksiegowa") == 0	
			||  sVariableName.compareToIgnoreCase("zatwierdzajacy_m") == 0	
			||  sVariableName.compareToIgnoreCase("zatwierdzajacy_k") == 0	
			
			||  sVariableName.compareToIgnoreCase("osoba_ksiegujaca") == 0	
			||  sVariableName.compareToIgnoreCase("osoba_merytoryczna") == 0	
			
			)
			tmp = tryGetRealName(sVariableValue);
		
		return tmp;
	}
	
	/**
	 * Double or Float values get two decimals, e.g. 1234.5 becomes "1234.50", using the default
	 * locale's separator. A Long becomes its digits, Boolean and Date become an empty string, and
	 * anything else uses toString(). Callers pass non-null values, since a null would reach
	 * toString().
	 */
	private String format(Object objValue, String sVariableName)
	{
		String sVariableValue="";
		
	         DecimalFormat decimalFormat = new DecimalFormat("0.00");
		  
			if (objValue instanceof Double || objValue instanceof Float)
			{
			  sVariableValue = decimalFormat.format(objValue);	
			}
			else if (objValue instanceof Long)
			{
			  sVariableValue = ((Long)objValue).toString();	
			}
			else if (!(objValue instanceof Boolean) && !(objValue instanceof Date))
			{
				sVariableValue = objValue.toString();	
			}
		
		
		return sVariableValue;
	}
	
	/**
	 * Copies the set into an array in the set's iteration order; each element must be a String or
	 * the cast throws.
	 */
	private String[] setToStringArray(Set set)
	{
        Object[] objArray = set.toArray();
		
		String[] tmp = new String[set.size()];
		
		for (int i=0;i<set.size();i++)
		{
			tmp[i] = (String)objArray[i];
		}
		
		return tmp; 
	}
	

	/**
	 * Runs in two modes. With no template or document class it only returns descriptors for the
	 * DocIds files. Otherwise it creates and fills the PDF, records its id and indices, and
	 * returns the descriptors including the new file. It returns null when DocIds is absent.
	 */
	public synchronized ArrayList AddDocumentFromTemplate(HttpServletRequest request,String processId,String activityId,String sDocClassId, 
			 String sTemplateId,String sDescription, String sValues) throws Exception
    {
	    	  // ZWALNIAM PAMIĘĆ 
	          Runtime runtime = Runtime.getRuntime();	
	          runtime.gc();
	     
	          BaseFont BarcodeFont = null;
	          // The local BarcodeFont records whether this call loaded a barcode font, so the
	          // working-directory fallback runs only when needed.
	          barcodeFont = null;
	          
	          try
	          {
	            // Both fonts are embedded with the iso-8859-2 encoding. They share one try, so if
	            // arial fails the barcode font is not tried here and only the fallback can load
	            // it.
	            defaultFont = BaseFont.createFont("C:/WINDOWS/Fonts/arial.ttf",  "iso-8859-2", true);
	            BarcodeFont = barcodeFont = BaseFont.createFont("C:/WINDOWS/Fonts/IDAutomationHC39M.TTF",  "iso-8859-2", true);
	          }
	          catch (Exception there_is_no_such_font)
	          {
	        	  log.error(there_is_no_such_font.getMessage());
	          }
	          
	          if ( BarcodeFont == null)
	          {
	              // Quotes are stripped from the parameter and the font file name is appended
	              // directly, so the configured directory must end with a separator.
	              String sWorkDir = SystemProperties.getString(DefinedSystemParameter.WORKING_DIRECTORY).replaceAll("[\"]", "");
	              String sFont = sWorkDir+"IDAutomationHC39M.TTF";
	              
	            try
	            {
	              BarcodeFont = barcodeFont = BaseFont.createFont(sFont,  "iso-8859-2", true);
	            }
	            catch (Exception there_is_not_such_font)
	            {
	            	log.error(there_is_not_such_font.getMessage());
	            }
	          }

            	
	      ArrayList alFiles = new ArrayList();
    	  String docclassId = sDocClassId;
    	  
    	  log.debug("activityId:"+activityId+" processId:"+processId+" docclassId:"+docclassId);
    	  
    	  // getSession(false) returns null when there is no session; this path needs an existing
    	  // session holding "username".
    	  HttpSession session = request.getSession(false);
    	  String sUserName = (String) session.getAttribute("username");
    	  
  		  // The activity is fetched as the logged-in user, and its process context supplies every
  		  // value written into the form.
  		  WfActivity currentActivity = SharkUtils.createExecutionAdministration(sUserName).getActivity(processId, activityId);
  		  
  		  Map<String, Object> processContext = currentActivity.process_context();
  		  
  		  // A missing template or document class switches to list-only mode: no file is created.
  		  if ( sTemplateId == null 
				   || sTemplateId.compareTo("") == 0
				   || docclassId == null 
				   || docclassId.compareToIgnoreCase("") == 0 )
			  {
				  String sName = "DocIds";
		    
		    	  Object obj = currentActivity.process_context().get(sName);
		        	
		    	  if (obj==null)
		    	  {
		    		  log.debug("Brak zmiennej DocIds");
		    		  return null;
		    	  }
		    	  
		    	  String VarValue = obj.toString();
		    	  
				  currentActivity.process_context();
				  DBManagement dbm = new DBManagement();
				  ArrayList<DocClassTable> alDocClasses =  dbm.GetAllDocClasses();
				  
				  String[] sDocIds=null;
				  log.debug("OK10"+VarValue);
				  // DocIds holds comma-separated file ids, e.g. "12,15" gives two lookups. An
				  // empty value splits into one empty string, and the loop condition stops before
				  // new Long("") is tried.
				  sDocIds = VarValue.split(",");
				  
		    	  for (int k=0;k<sDocIds.length && VarValue.compareTo("")!=0;k++)
		    	  {
			    	  log.debug("Pobieram info o pliku o ID:"+sDocIds[k]);	  
			    	  FilesManager fileManager = new FilesManager();	  
			    	  Files file = fileManager.GetFile(new Long(sDocIds[k]));
			    	
			    	  if (file != null)
			    	  { 
			    	    ActivityVariable activityVar = new ActivityVariable();
			    		
			    	    activityVar.setSProcessId(processId);
			    		activityVar.setSActivityId(activityId);
			    		activityVar.m_sVariableName = file.getOrg_name();
			    		activityVar.m_sDescription = file.getDescription();
			    		
			    		// Without a stored description, the name of the first document class that
			    		// has a document for this file is used; each class costs one database
			    		// lookup.
			    		if (activityVar.m_sDescription == null || activityVar.m_sDescription.compareToIgnoreCase("")==0 )
			    		{
			    		  for (int p=0;p<alDocClasses.size();p++)
			    		  {
			    			DocClassTable docClass = alDocClasses.get(p); 
			    		    DocumentData document = DBManagement.GetDocumentByFileId(docClass.getId().toString(), file.getId().toString());
			                if (document != null)
			                {
			                  activityVar.m_sDescription = docClass.getDocClassName();
			                  break;
			                }
			    		  }
			    		}
			    		
				        activityVar.m_sDate = file.getDate().toLocaleString();
				        activityVar.m_sOwner = file.getUploader();
				        
				        activityVar.iID = file.getId().intValue();
				        activityVar.m_sSize = file.getSize().toString();
				        alFiles.add(activityVar);
			    	  }
		    	  } 
			    	return alFiles;  

			  }
  		  
  		  
			DBManagement dbm = new DBManagement();
			ArchiveStorageService as = ServiceFactory
	    			.getArchiveStorageService();
		    DocumentClassService dcs = ServiceFactory
	    			.getDocumentClassService();
		    
		    
		    // The template record supplies both the PDF path and the process definition whose
		    // variables are matched to fields.
		    DocumentTemplateTable documentTemplate = dbm.getDocumentTemplate(sTemplateId);
		    Device device = as
	    			.getDeviceForDocumentClass(new Long(docclassId));
		    String sProcessDefId = documentTemplate.getProcessId();
		    
		    log.debug("sProcessDefId:"+sProcessDefId);
		   
		    WorkflowProcess wp =SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
		    
		    log.debug("OK45: ");
		    
	        // Names come from the definition, not the context, so a declared variable with no
	        // value in the context yields null and is skipped later.
	        int iVarSetLength = wp.getAllVariables().size();
		    sProcessVariablesNames = setToStringArray(wp.getAllVariables().keySet());
		  
		    Arrays.sort(sProcessVariablesNames);
		    
			log.debug("OK5:"+documentTemplate.getTemplatePath());
			      
			String sTempPath=documentTemplate.getTemplatePath();
			// The regex "\\\\" matches a single backslash, so Windows paths become forward-slash
			// paths before PdfReader opens them.
			sTempPath = sTempPath.replaceAll("\\\\", "/");
			log.debug("OK6:"+sTempPath);
			
			sTempPath = sTempPath.replace('\\', '/');
			log.debug("OK6:"+sTempPath);
		    		
		    PdfReader reader = new PdfReader(sTempPath);
		    
		    String sNewFileDir="";
		    
		    /*
		    Obszar zapisywania pliku
		    */
		    
		    if (device == null) 
		    {
				// This path requires the PROCESS_FILES_STORAGE extended attribute to exist on the
				// process definition.
				String filePath = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_FILES_STORAGE").getVValue();
				sNewFileDir = filePath;
		    }
	    	else 
	    	{
	    	    sNewFileDir = device.getDevicePath();
	    	    DocumentClass docClassTable = dcs.get(new Long(docclassId));
	    	    
				String sFullDirPath = dcs.getFullPathForDocClass(docClassTable.getId());
				// The device path is replaced by the full folder path built for the document
				// class.
				sNewFileDir = sFullDirPath;
	    	}
			
	    	log.debug("Storage folder:"+sNewFileDir);
	    	
			File uploadedDir = new File(sNewFileDir);
		  	// A temporary file is created and deleted at once just to obtain a unique name in the
		  	// storage folder.
		  	File uploadedFile = File.createTempFile("pdf", ".pdf", uploadedDir);
		  	String newFileName = uploadedFile.getName();
		  	uploadedFile.delete();
		  	String sNewFilePath = uploadedFile.getAbsolutePath();		    
		    
			String sTempName = documentTemplate.getTemplateName();
			// The stored file name is the template name without backslashes or spaces, e.g.
			// "Wniosek urlopowy" becomes "Wniosekurlopowy.pdf".
			sTempName = sTempName.replaceAll("\\\\", "");
			sTempName = sTempName.replaceAll(" ", "");
			String sFileName = sTempName+".pdf";

		    boolean bCanDeletePage = true;
		
		    // Removing the XFA entry makes viewers render the AcroForm fields stamped below. The
		    // template must contain an AcroForm, or acro is null.
		    PdfDictionary acro = (PdfDictionary)PdfReader.getPdfObject(reader.getCatalog().get(PdfName.ACROFORM));
		    acro.remove(new PdfName("XFA"));
		    
			FileService fs = SpringContext
					.getBean(FileService.class);
			
		    FileSaver saver = fs.getFileSaver();
		    
			DocumentDefinition fd = new DocumentDefinition();

			fd.setDocumentClassId(new Long(docclassId));

			fd.setFileName(sFileName);
			// An empty description falls back to the template name; sDescription must not be null
			// here.
			if (sDescription.compareTo("") == 0)
			{
		       sDescription = documentTemplate.getTemplateName();
			}
			fd.setDescription(sDescription);
			
			fd.setUserName(sUserName);
			fd.setActivityId(activityId);
			fd.setProcessId(processId);
		    
			// Registering the definition yields the file record whose id and path are used for the
			// stamped output.
			WfFile f = saver.addFile(fd);
			
		    // The stamper writes the filled copy to the registered file's path, and the finally
		    // block below always closes it.
		    PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(f.getFullPath()));

		    AcroFields AcroPdfForm = stamp.getAcroFields();
		    
		    
			Long fileId = f.getId();
			try
			{

		    // Filled from the opened template before any call to findVariablesInPDF, which depends
		    // on it.
		    pdfFormFields = setToStringArray(AcroPdfForm.getFields().keySet());
		
		    log.debug("pdfFormFields:"+pdfFormFields);
		    log.debug("pdfFormFields:"+pdfFormFields.length);
		    log.debug("pdfFormFields:"+pdfFormFields.toString());
		    
		    if (bCanDeletePage)
		    {
			    log.debug("******************* pętla po zmiennych procesu ************");
			
			    // Diagnostic only: a null value makes toString() throw, which is caught so logging
			    // never stops the fill.
			    for (int y=0;y<iVarSetLength;y++)
				{
			      String sVariableName = sProcessVariablesNames[y];
			      Object objValue = processContext.get( sVariableName); 	
			      
				  try
				  {  
				   logOneString("sVariableName: ["+sVariableName+"]");
				   logOneString("objValue.toString(): ["+objValue.toString()+"]");
				  }
				  catch (Exception eErrorObjToString)
				  {
					 logOneString("tag 123: ERROR przy wywo\u253c\u00e9aniu Object.toString() ..");
					  
				  }
				}
			    
	    	    log.debug("OK1");
			    
				// DRUKOWANIE ZMIENNYCH WZORCA PDF
				for (int y=0;y<pdfFormFields.length;y++)
				{
					try
					{
					    logOneString("zm w PDF-ie: "+pdfFormFields[y]);
					}
					catch (Exception eksc)
					{
						log.debug("Exception "+y+":"+eksc.getLocalizedMessage());
					}
				}
			
			    log.debug("OK2");
			    
				// Main fill loop. Each variable is wrapped in its own try, so one failing variable
				// is logged and the next one still runs.
				for (int y = 0;y < iVarSetLength;y ++)
				{
					try
					{
						String sVariableName = sProcessVariablesNames[y];
						log.debug("sVariableName:"+sVariableName);
						
						
						Object objValue = processContext.get(sVariableName);
							
						log.debug("sVariableName2:"+sVariableName);
						
						// Null or empty values are skipped, leaving their fields as the template
						// had them.
						if ( (objValue != null) && (sVariableName !=null) 
								&& ( objValue.toString().compareToIgnoreCase("")!=0 )
						   )
						{
						    //Wiele zmiennych z pdf-a do jednej zmiennej procesu
							String[] PDFVariables = findVariablesInPDF(sVariableName);
							
							// tutaj PDFVariables ma tylko elementy którz mają taką nazwę jak 
							// zmienna procesu - co sprawdzane jest metodą powyżej
							
							if (PDFVariables.length>0)
							{    
							   for (int t=0; t<PDFVariables.length;t++)
							   {
								 // A field outside a table receives the whole formatted value.
								 if (PDFVariables[t].indexOf(".Table")==-1) 
								 {  
								   objValue.toString();
								   insertToPDF(AcroPdfForm,objValue, sVariableName, new String[]{PDFVariables[t]});
								 }
								 else //jesli PDFVariables[t] ma .Table w nazwie
								 {
							      // numer wiersza z nazwy pola (po "Row", przed "["), wartości rozdzielone ";"
							      String s1 = PDFVariables[t];
							      // For table fields the row number sits between "Row" and the
							      // next "[". For example, "form1.Table1.Row3[0].kwota[0]" with
							      // value "10;20;30" gets "30". Rows count from 1; if there are
							      // fewer values than rows the field stays empty. A name without
							      // that shape fails parseInt, and the remaining fields of that
							      // variable are skipped.
							      int start1 = s1.indexOf("Row");
							      int end1 = s1.indexOf("[",start1);
							      
							      int nr1 = Integer.parseInt(s1.substring(start1+3,end1));
			
							      String sVariableValue = objValue.toString();
							      
							      String[] asValues = sVariableValue.split(";");
							      
							      if (asValues != null && asValues.length > (nr1-1))
							         insertToPDF(AcroPdfForm, asValues[nr1-1], sVariableName, new String[]{PDFVariables[t]}); 
								 }
							   }
							}
						}
					}
					catch (Exception e)
					{
						log.error("ERROR: Coś się złego stało: Wpisywanie zmiennych: "+e.getLocalizedMessage());
					}
				}
			    
			    //CURENT DATE AND TIME	
			    Date dt=new Date();
			    // The print date and time use the DBManagement formats and are taken once, so
			    // every field shows the same moment.
			    SimpleDateFormat sdfDate = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);
			    SimpleDateFormat sdfTime = new SimpleDateFormat(DBManagement.CONST_TIMEFORMAT);
				String sDate = sdfDate.format(dt);
				String sTime = sdfTime.format(dt);
			    
			    String [] PDFVariablesLp = findVariablesInPDF("data_wydruku");
				for (int p=0;p<PDFVariablesLp.length;p++)
				    insertToPDF(AcroPdfForm,PDFVariablesLp[p], sDate);
				
			    // Both the indexed and plain names are tried. The direct setField call is outside
			    // the logging wrapper, so an exception from it ends the method after the stamper
			    // is closed.
			    AcroPdfForm.setField("time_wydruk.0",sTime);
			    insertToPDF(AcroPdfForm,"time_wydruk", sTime);
			    
			    // Falls back to the login when no real name is found.
			    String sTriedRealName = tryGetRealName(sUserName);
			    
			    String[] PDFVariablesNames = findVariablesInPDF("fullname_user_wydruk");
			    
			    setFieldsProperties(AcroPdfForm, PDFVariablesNames, "textfont", defaultFont);
			    
			    insertToPDF(AcroPdfForm,sTriedRealName , "fullname_user_wydruk", PDFVariablesNames) ;
			    
			    //Żeby nie edytowali danych w PDF-ie
			    stamp.setFormFlattening(true);
			  
			}		
			}
			finally
			{
			// zwolnienie lock'a
			stamp.close();
			}
			log.debug("OK7");
				
			log.debug("sNewFilePath:"+sNewFilePath);
		    File newFile;
		    newFile = new File(sNewFileDir+newFileName);
		    
			long sizeInBytes = newFile.length(); 
			
			if (sDescription.compareTo("") == 0)
			{
		       sDescription = documentTemplate.getTemplateName();
			}
			log.debug("OK8");
			Date date = new Date();
			Long lSize = new Long(sizeInBytes);
			FilesManager fileManager = new FilesManager();
			log.debug("OK9");
			
			try
			{
				String sName = "DocIds";
				// The DocIds value is read from the activity's containing process.
				Map process_context = currentActivity.container().process_context();
				Object obj = process_context.get(sName);
				
				if (obj != null)
				{
					String VarValue = obj.toString();
					log.debug("Ok1");
					log.debug("Read value: "+sName+": "+VarValue);
					log.debug("lFileId: "+fileId);
					
					// The new id is appended: an empty value becomes "57", and "12,15" becomes
					// "12,15,57".
					if (VarValue.compareTo("") == 0)
					{
						VarValue = fileId.toString();
					}
					else
					{
						VarValue = VarValue+","+fileId.toString();
						log.debug("OK5 set_result: "+sName+": "+VarValue);
					}
					
					// The new DocIds value is written to the activity, then the context is
					// persisted to the database.
					Tools.SetDocumentIdsVariable(currentActivity, VarValue);
					DBManagement dbManagament = new DBManagement();
					dbManagament.SaveVariableValuesToDB(request, currentActivity, process_context);
					log.debug("set_process_context OK");
					
					ArrayList<DocClassTable> alDocClasses =  dbm.GetAllDocClasses();
					
					String[] sDocIds=null;
					
					sDocIds = VarValue.split(",");
					
			    	  // Rebuilds the descriptor list the same way as the list-only branch, now
			    	  // including the new file.
			    	  for (int k=0;k<sDocIds.length && VarValue.compareTo("")!=0;k++)
			    	  {
				    	  log.debug("Pobieram info o pliku o ID:"+sDocIds[k]);	  
				    	  Files file = fileManager.GetFile(new Long(sDocIds[k]));
				    	
				    	  if (file != null)
				    	  { 
				    	    ActivityVariable activityVar = new ActivityVariable();
				    		
				    	    activityVar.setSProcessId(processId);
				    		activityVar.setSActivityId(activityId);
				    		activityVar.m_sVariableName = file.getOrg_name();
				    		activityVar.m_sDescription = file.getDescription();
				    		
				    		if (activityVar.m_sDescription == null || activityVar.m_sDescription.compareToIgnoreCase("")==0 )
				    		{
				    			for (int p=0;p<alDocClasses.size();p++)
				    			{
				    				DocClassTable docClass = alDocClasses.get(p); 
				    				DocumentData document = DBManagement.GetDocumentByFileId(docClass.getId().toString(), file.getId().toString());
				    				if (document != null)
				    				{
				    					activityVar.m_sDescription = docClass.getDocClassName();
				    					break;
				    				}
				    			}
				    		}
				    		
					        activityVar.m_sDate = file.getDate().toLocaleString();
					        activityVar.m_sOwner = file.getUploader();
					        
					        activityVar.iID = file.getId().intValue();
					        activityVar.m_sSize = file.getSize().toString();
					        alFiles.add(activityVar);
				    	  }
			    	  }
					
		    	    log.debug("OK9:"+docclassId);
		    	    
		    	    if ( StringUtils.isNotEmpty(docclassId) )
		    	    {
		  			  log.debug("sValues:"+sValues);
		  			  DocClassTable docClassTable = DBManagement.getDocClass(docclassId);
		  		
		  			  HashMap hmMapping = new HashMap();
		  			 
		  			  if ( StringUtils.isNotEmpty(sValues) )
		  			  {
		  				  
		  				  // sValues has the form "key=value&key=value", e.g. "nr=5&typ=A". Pairs
		  				  // without "=" or with an empty value are dropped, and text after a
		  				  // second "=" is lost.
		  				  String[] sSets = sValues.split("&");
		  				  
		  				  for (int i = 0; i < sSets.length; i++) 
						  { 
		  					  String[] sSet = sSets[i].split("=");
		  					  
		  					  if (sSet.length > 1)
		  					     hmMapping .put(sSet[0], sSet[1]); 
						  } 
		  			  }	  
		  			  else
		  			  {
				  			// Without explicit values, actions of type synchronizeIndecies whose
				  			// value equals the process definition id supply
				  			// "index=processVariable" pairs. Each pair is resolved against the
				  			// activity's context.
				  			ArrayList<ActionTable> alActions = DBManagement.GetAllActions(docclassId);
				  					
				  			process_context = currentActivity.process_context();
				
							for (int x = 0; x < alActions.size(); x++)
							{
								ActionTable action = alActions.get(x);
								
								  if ( action.getActionValue().compareTo(sProcessDefId) == 0 )
								   if ( action.getActionType().compareTo("synchronizeIndecies") == 0 ) 
								   {
									 sValues = action.getActionValue2();
									 
									 if (sValues.compareTo("")!=0)
									 {
										 String[] sSets = sValues.split("&");

										  for (int i = 0; i < sSets.length; i++) 
										  { 
											  String[] sSet = sSets[i].split("=");
											  
											  if ( sSet.length > 1 )
											  {
												   Object tmp = process_context.get(sSet[1]);
												   hmMapping .put(sSet[0], tmp);  
		  
											  }  
										  } 	 
									 }
								   }
							}
					  }
					  log.debug("OK11:");
							
					  // fileID is always added last, so it replaces any same-named entry from the
					  // mapping.
					  hmMapping.put("fileID", fileId.toString());
					  log.debug("SaveIndecies:");
							
					  DBManagement.SaveIndeciesToDB(hmMapping,  docClassTable, fileId);
					  log.debug("SaveIndecies OK:");
		    	    }
		    	    return alFiles;
				}
				
				log.debug("Brak zmiennej DocIds");
				return null;
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				return alFiles;
			}
    }

	/**
	 * The document class and values come from the form first and fall back to request data. The
	 * result, which may be null, goes to the view as alFiles.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("**********AddDocumentFromTemplateAction*****************");
		AddDocumentTemplateForm documentTemplateForm = (AddDocumentTemplateForm) form;
		
		String processId = request.getParameter("processId");
		String activityId = request.getParameter("activityId");
		String docclassId = StringUtils.defaultString(documentTemplateForm.getDocclassId(), request.getParameter("documentClassId"));
		String sTemplateId = request.getParameter("templateId");
		String sDescription = StringUtils.defaultString(request.getParameter("description"));
        // buildValues runs on every request, but its result is used only when the form has no
        // values.
        String sValues = StringUtils.defaultString(documentTemplateForm.getValues(), buildValues(request));
        
		
		ArrayList alFiles = null;
		
		alFiles = AddDocumentFromTemplate( request, processId, activityId, docclassId,  sTemplateId, sDescription, sValues );
		

		log.debug("Finish");
		
		request.setAttribute("alFiles", alFiles);
		

		return mapping.findForward("showNewDocuments");
	}
	
	/**
	 * Turns parameters named with a bracketed key into "key=value" pairs, skipping the five known
	 * parameters. For example, "idx[nr]" with value "5" gives "nr=5". Multiple values are joined
	 * with no separator, so "1" and "2" give "12", and "a[b][c]" uses only "b".
	 */
	private String buildValues(HttpServletRequest request) {
        List<String> values = new ArrayList<>();

        Map<String, String[]> parameterMap = request.getParameterMap();

        Pattern pattern = Pattern.compile("\\[(.+?)\\]");

        for (String key: parameterMap.keySet()) {
            if (key.equalsIgnoreCase("processId") || key.equalsIgnoreCase("activityId") || key.equalsIgnoreCase("documentClassId")
                    || key.equalsIgnoreCase("templateId") || key.equalsIgnoreCase("description")) {
                continue;
            }

            Matcher matcher = pattern.matcher(key);
            if (matcher.find()) {
                values.add(matcher.group(1) + "=" + StringUtils.join(parameterMap.get(key), ""));
            }
        }

        // Joins the pairs with "&", the format split apart in AddDocumentFromTemplate; no pairs
        // gives an empty string.
        return StringUtils.join(values, "&");
    }
}
