/*
 * Serves one page of data chooser rows as an ExtJS JSON store. With a componentId, the chooser's
 * JSON declaration is read from its data field's extended attributes, taken from a cached preview
 * package or the running process. It is then evaluated inside an activated DataChooserContext.
 * Without a componentId, a requested class is checked against the declared chooser class and
 * called by reflection for rows and a total. Outside preview, the rows are stored in
 * DataChooserCache. Both paths build string fields from sChooserElementIds and write JSON. An
 * exception is logged and answered with HTTP 500 if the response is not yet committed.
 */
package com.talrarex.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.Field;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.talrarex.util.json.extjs.objects.MetaData;
import com.talrarex.util.json.extjs.objects.SortInfo;
import com.talrarex.util.json.extjs.types.FieldType;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.automapping.DataChooserDeclarationCache;
import com.valdador.pwfl.workflow.form.datachooser.automapping.OldDataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.xpdl.PackageCacheService;
import com.valdador.pwfl.xpdl.exception.PackageCacheExpiredException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class GetDataChooserContentServlet extends HttpServlet {

	public static Logger log = Logger.getLogger( 
			GetDataChooserContentServlet.class );
	
	private static final long serialVersionUID = 7888655918110954625L;

	/**
	 * Criteria key under which the free-text query is passed to a chooser class.
	 */
	public static final String S_QUERY_CRITERIA_KEY = "GetDataChooserContentServlet_parameter_query";
	/**
	 * Names both the request parameter and the criteria key for a variable-set row; on the class
	 * path a missing value is stored as an empty string.
	 */
	public static final String ROW_INDEX_IN_TABLE = "rowIndexInTable";
	
	/**
	 * One shared Jackson mapper serves every request, which works because a configured
	 * ObjectMapper can be used from several threads.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * The type token makes readValue produce a Map of String to String instead of a raw map.
	 */
	private static final TypeReference<Map<String, String>> contextRef = new TypeReference<Map<String, String>>() {};

	private final VariableFactory variableFactory;
	private final ActivityService activityService;
	private final DataChooserEvaluator evaluator;
	private final DataChooserReader dataChooserReader;
	private final PackageCacheService packageCacheService;
	
	/**
	 * The beans are fetched from the Spring context when the servlet is constructed, so the
	 * context must already be running when the container creates this servlet.
	 */
	public GetDataChooserContentServlet() {
		variableFactory = SpringContext.getBean(VariableFactory.class);
		activityService = SpringContext.getBean(ActivityService.class);
		evaluator = SpringContext.getBean(DataChooserEvaluator.class);
		dataChooserReader = SpringContext.getBean(DataChooserReader.class);
		packageCacheService = SpringContext.getBean(PackageCacheService.class);
	}

	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		log.debug("****************************** GetDataChooserContentServlet.doPost ********************");
		doGet(request, response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		log.debug("****************************** GetDataChooserContentServlet.doGet ********************");
		PrintWriter printWriter = null;
		try {
			List<Map<String, String>> records = null;
			int nTotal = 0;
			
			Map<String, String[]> mParameters = request.getParameterMap(); 
			// sDataChooserId, sActivityId, sChooserElementIds, start and limit are required; if
			// one is missing, get returns null, indexing it throws, and the client receives a 500.
			String sDataChooserId = mParameters.get("sDataChooserId")[0];
			String sActivityId = mParameters.get("sActivityId")[0];
			String rowIndex = request.getParameter(ROW_INDEX_IN_TABLE);
			
			String[] sChooserElementIds = mParameters.get("sChooserElementIds");
			// The first chooser element id becomes the sort property when no sort parameter is
			// given.
			Pagination pagination = readPagination(mParameters, sChooserElementIds[0]);
			
			String[] sQueryTab = mParameters.get("query");
	    	String query = null;
	    	if(sQueryTab != null && sQueryTab.length > 0) {
	    		query = sQueryTab[0];
	    	}
	    	
	    	Map<String, String> filters = readFilters(mParameters);
	    	// parseBoolean returns false for a missing or non-true value, so preview is on only
	    	// when isPreview equals true, ignoring case.
	    	Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview")); 
			
	    	String componentId = request.getParameter("componentId");
	    	if(StringUtils.isNotBlank(componentId)) {
	    		// sProcessId must be present on this path even in preview.
	    		String sProcessId = mParameters.get("sProcessId")[0];
				ExtendedAttributes extAttrs = null;
            	
				if(isPreview) {
            		String uuidString = request.getParameter("packageUuid");
            		String processDefId = request.getParameter("processDefId");
					// In preview, a blank process or activity id is replaced by the package UUID
					// string, which then serves as that id in the context.
					sProcessId = StringUtils.isBlank(sProcessId) ? uuidString : sProcessId;
					sActivityId = StringUtils.isBlank(sActivityId) ? uuidString : sActivityId;
					extAttrs = getCachedExtendedAttributes(sDataChooserId, uuidString, processDefId);
					
					// A null result means the preview package is no longer held by
					// PackageCacheService, so the failure is reported as
					// PackageCacheExpiredException.
					if(extAttrs == null) {
						log.error("Form's datachooser expired");
						throw new PackageCacheExpiredException(UUID.fromString(uuidString), processDefId);
					}
            	} else {
            		extAttrs = SharkFunctions.getWorkflowProcessById(sProcessId).getDataField(sDataChooserId).getExtendedAttributes();
            	}
				
		    	String definitionJson = ExtAttrUtils.getExtAttrValue(extAttrs, "DATA_CHOOSER_DEFINITION");
		    	DataChooserDeclaration declaration = dataChooserReader.readDataChooser(definitionJson);
		    	// A non-blank row index is passed to the declaration through fromVariableSet; a
		    	// non-numeric value makes Integer.valueOf throw, which leads to a 500.
		    	if(StringUtils.isNotBlank(rowIndex)) {
		        	declaration.fromVariableSet(Integer.valueOf(rowIndex));
		        }
		    	DataChooserResult dcResult = new DataChooserResult(pagination);
		    	// contextMap reads the process and activity ids back through
		    	// DataChooserContext.current(), so it must be called only between this activate
		    	// and the deactivate in the finally block.
		    	DataChooserContext.activate(sProcessId, sActivityId, 
	        			new ComponentQueryData(pagination, query, filters),
	        			dcResult, declaration.getMappings().values());
    			try {
    				ActivityContextMap contextMap = contextMap(request);
    				// The evaluator receives a newly built context map, while the instance built
    				// on the line above is the one stored in the cache.
    				evaluator.call(declaration, contextMap(request));
    				records = dcResult.getData();
    				nTotal = dcResult.getTotal();
    				
    				if(!isPreview) {
	    				// Preview results are not cached, so only runs against a real process fill
	    				// DataChooserCache.
	    				DataChooserCache.get()
								.put(sDataChooserId, declaration, contextMap, records);
	    			}
    			} finally {
					// Deactivation sits in finally, so a failing evaluation does not leave the
					// context active.
					DataChooserContext.deactivate();
    			}
	    	}
	    	else {
			
				String[] sCriteriaReal_Ids = mParameters.get("sCriteriaReal_Ids");
				String[] sCriteriaReal_Values = mParameters.get("sCriteriaReal_Values");
				String[] sCustomKeys_Keys = mParameters.get("sCustomKeys_Keys");
				String[] sCustomKeys_Values = mParameters.get("sCustomKeys_Values");
		
				Map<String, String> mCriteria = new HashMap<String, String>();
				mCriteria.put(ROW_INDEX_IN_TABLE, rowIndex != null ? rowIndex : "");
				if(query != null) {
		    		mCriteria.put(S_QUERY_CRITERIA_KEY, query);
		    	}
				// Ids and values are paired by position, and only when both arrays exist with
				// equal length; otherwise every real criterion is skipped. For example, ids [a, b]
				// with values [1, 2] give a=1 and b=2.
				if (sCriteriaReal_Ids != null && sCriteriaReal_Values != null 
						&& sCriteriaReal_Ids.length == sCriteriaReal_Values.length) {
					for (int i = 0; i < sCriteriaReal_Ids.length; i++) {
											
						String sId = sCriteriaReal_Ids[i];
						String sValue = sCriteriaReal_Values[i];
						mCriteria.put(sId, sValue);
					}
				}
				// Filters are added last, so a filter on a field with the same name as a criterion
				// or the query key overwrites it.
				mCriteria.putAll(filters);
				
				Map<String, String> mCustomKeys = new HashMap<String, String>();
				if (sCustomKeys_Keys != null && sCustomKeys_Values != null 
						&& sCustomKeys_Keys.length == sCustomKeys_Values.length) {
					for (int i = 0; i < sCustomKeys_Keys.length; i++) {
											
						String sKey = sCustomKeys_Keys[i];
						String sValue = sCustomKeys_Values[i];
						// Custom key values are URL-decoded as UTF-8, while criteria values are
						// used as received.
						mCustomKeys.put(sKey, URLDecoder.decode(sValue, "UTF8"));
					}
				}
		        // The argument values and the class array below must line up with
		        // getDataChooserResult(int, int, String, String, Map, Map): start, limit, sort
		        // property, direction name, criteria and custom keys.
		        Object[] oMethodArgs = new Object[6];
		        oMethodArgs[0] = Integer.valueOf(pagination.getStart());
		        oMethodArgs[1] = Integer.valueOf(pagination.getLimit());
		        oMethodArgs[2] = pagination.getSorter().getProperty();
		        oMethodArgs[3] = pagination.getSorter().getDirection().name();
		        // The chooser class receives copies, so changes it makes to these maps do not
		        // reach mCriteria and mCustomKeys, which are cached below.
		        oMethodArgs[4] = Maps.newHashMap(mCriteria);
		        oMethodArgs[5] = Maps.newHashMap(mCustomKeys);
		
		        Class<?>[] cMethodArgs = new Class[6];
		        cMethodArgs[0] = int.class;
		        cMethodArgs[1] = int.class;
		        cMethodArgs[2] = String.class;
		        cMethodArgs[3] = String.class;
		        cMethodArgs[4] = Map.class;
		        cMethodArgs[5] = Map.class;
		        
		    	String sClassFullName = mParameters.get("sClassFullName")[0];
		    	// only the class that the process declares for this data chooser is run
		    	String sProcessId = request.getParameter("sProcessId");
		    	DataChooserDeclaration declared = DataChooserDeclarationCache.get().get(
		    			SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId),
		    			SharkFunctions.getProcessDefId(sProcessId), sDataChooserId);
		    	// A null declaration, or one of another kind, fails the instanceof test; like a
		    	// class-name mismatch, it is rejected before any reflective call.
		    	if (!(declared instanceof OldDataChooserDeclaration)
		    			|| !sClassFullName.equals(((OldDataChooserDeclaration) declared).getClassName())) {
		    		throw new IllegalArgumentException(sClassFullName + " is not the class of data chooser " + sDataChooserId);
		    	}

		        PlusClassLoader plusClassLoader = new PlusClassLoader();
		        // The returned object is cast unchecked to a list of string maps, and the
		        // annotation on doGet suppresses that warning.
		        records = (List<Map<String, String>>) plusClassLoader.executeClassMethod(sClassFullName, "getDataChooserResult", 
		        		oMethodArgs, cMethodArgs);
		        
		        if(!isPreview) {
		        	DataChooserCache.get().put(sDataChooserId, sActivityId, mCriteria, mCustomKeys, records);
		        }
		        
		        // Unlike the result call, the size call receives the original criteria and
		        // custom-key maps rather than copies.
		        oMethodArgs = new Object[2];
		        oMethodArgs[0] = mCriteria;
		        oMethodArgs[1] = mCustomKeys;
		        
		        cMethodArgs = new Class[2];
		        cMethodArgs[0] = Map.class;
		        cMethodArgs[1] = Map.class;
		        
		        // The result is unboxed from Integer, so a null return from the class causes a
		        // NullPointerException and a 500 response.
		        nTotal = 
		        	(Integer) plusClassLoader.executeClassMethod(sClassFullName, "getDataChooserResultSize", oMethodArgs, cMethodArgs);
	    	}
		
	        // One STRING column is declared per chooser element id, in request order.
	        Field[] fields = new Field[sChooserElementIds.length];
	        for (int j = 0; j < sChooserElementIds.length; j++) {
	            fields[j] = new Field(sChooserElementIds[j], FieldType.STRING, null, null, null, null);
	        }
	        
	        SortInfo sortInfo = new SortInfo(pagination.getSorter().getProperty(), pagination.getSorter().getDirection().name());
	        MetaData metaData = new MetaData(sortInfo, fields,"__internal_id");
	        
	        JsonStore jsonStore = new JsonStore();
	        jsonStore.setTotal(nTotal);
	        jsonStore.setMetaData(metaData);
	        jsonStore.setRecords(records);
	        GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
	        String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
	        
	        // The content type and encoding are set before getWriter, so the writer encodes the
	        // JSON as UTF-8.
	        response.setContentType("application/json");
	        response.setCharacterEncoding("UTF-8");
	
	        printWriter = response.getWriter();
	        printWriter.print(sJsonData);
        } catch (Exception e) {
			log.error(e.getMessage(), e);
			// An error status can be sent only while nothing has been committed; after that, part
			// of the body has already reached the client.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			if(printWriter != null) {
				// The writer exists only if the JSON was built without error, because getWriter is
				// called last in the try block.
				printWriter.close();
			}
		}
	}
	
	/**
	 * Returns null only when PackageCacheService no longer holds the package; a malformed
	 * uuidString already makes UUID.fromString throw IllegalArgumentException.
	 */
	private ExtendedAttributes getCachedExtendedAttributes(String sDataChooserId, String uuidString, String processDefId) {
		UUID uuid = UUID.fromString(uuidString);
		org.enhydra.shark.xpdl.elements.Package pack = packageCacheService.get(uuid);
		if(pack != null) {
			DataField dataField = pack.getWorkflowProcess(processDefId).getDataField(sDataChooserId);
			return dataField.getExtendedAttributes();
		}
		return null;
	}
	
	/**
	 * Builds a Pagination from start and limit, both required and parsed as ints, plus a Sorter.
	 * The sort property defaults to defaultOrderProperty and the direction to ASC; dir must match
	 * a SortDirection constant exactly, since Enum.valueOf is case-sensitive. Example: start=20,
	 * limit=10, with no sort and no dir, sorts ASC on the first chooser element id.
	 */
	private Pagination readPagination(Map<String, String[]> requestParameters, String defaultOrderProperty) {
		String sStart = requestParameters.get("start")[0];
	    String sLimit = requestParameters.get("limit")[0];
	    String[] sOrderPropertyTab = requestParameters.get("sort");
	    String sOrderProperty = null;
	    if(sOrderPropertyTab != null && sOrderPropertyTab.length > 0) {
	    	sOrderProperty = sOrderPropertyTab[0];
	    } else {
	    	sOrderProperty = defaultOrderProperty;
	    }
	    
	    String[] sOrderTab = requestParameters.get("dir");
	    String sOrder = null;
	    if(sOrderTab != null && sOrderTab.length > 0) {
	    	sOrder = sOrderTab[0];
	    } else {
	    	sOrder = "ASC";
	    }
		return Pagination.create(new Sorter(sOrderProperty, SortDirection.valueOf(sOrder)), Integer.parseInt(sStart), Integer.parseInt(sLimit));
	}
	
	/**
	 * Collects ExtJS-style filters. For a key such as filter[0][field], the prefix filter[0] is
	 * cut at the first closing bracket and used to read filter[0][field] and
	 * filter[0][data][value], mapping the field name to the value. Each filter has several keys
	 * with that prefix, so the same entry is put repeatedly with the same result. A filter key
	 * missing either companion causes a NullPointerException.
	 */
	private Map<String, String> readFilters(Map<String, String[]> parameters) {
		Map<String, String> filters = Maps.newHashMap();
		for (String sKey : parameters.keySet()) {
			if (sKey.startsWith("filter[")) {
				String sFilter = sKey.substring(0, sKey.indexOf("]") + 1);
				String[] sFilterField = parameters.get(sFilter.concat("[field]"));
				String[] sFilterDataValue = parameters.get(sFilter.concat("[data][value]"));
				filters.put(sFilterField[0], sFilterDataValue[0]);
			}
		}
		return filters;
	}
	
	/**
	 * Builds the evaluator's variables for the active context. In preview they come from the
	 * cached package's process and activity definitions named in the request; otherwise they come
	 * from the running process and activity.
	 */
	private ActivityContextMap contextMap(HttpServletRequest request) throws Exception {
		Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview"));
		DataChooserContext dataChooserContext = DataChooserContext.current();
		String processId =  dataChooserContext.getProcessId();
		String activityId = dataChooserContext.getActivityId();
		
		Map<String, Variable> variables = null;
		if(isPreview) {
			UUID uuid = UUID.fromString(request.getParameter("packageUuid"));
			String processDefId = request.getParameter("processDefId");
			String activityDefId = request.getParameter("activityDefId");
			org.enhydra.shark.xpdl.elements.Package pack = packageCacheService.get(uuid);
			variables = variableFactory.createImmutableVariables(pack, processDefId, activityDefId, readContext(request, processId, activityId), false);
		} else {
			variables = variableFactory.createImmutableVariables(processId, activityId, readContext(request, processId, activityId), false);
		}
		return new ActivityContextMap(processId, activityId, variables);
	}
	
	/**
	 * Merges the form values in the context parameter, a JSON object of string values, with the
	 * activity's stored context.
	 */
	private Map<String, Object> readContext(HttpServletRequest request, String processId, String activityId) throws Exception {
		Boolean isPreview = Boolean.parseBoolean(request.getParameter("isPreview"));
		Map<String, Object> context = Maps.newHashMap();
		String contextJson = request.getParameter("context");
	    Map<String, String> formContext = mapper.readValue(contextJson, contextRef);
		if(isPreview) {
			// In preview there is no stored activity context, so the form values are used as they
			// are.
			context.putAll(formContext);
		} else {
			Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
			// Only ids known to the activity context are kept; a form value overrides the stored
			// value, and form ids the activity does not have are dropped.
			for(String id: activityContext.keySet()) {
		    	Object value = activityContext.get(id);
		    	Object sValue = formContext.get(id);
		    	// A stored Date without a form value is turned into text with the pattern
		    	// yyyy-MM-dd HH:mm:ss, using a Joda LocalDateTime in the default time zone.
		    	if (sValue == null && value != null & (value instanceof Date)) {  
		    		LocalDateTime date = new LocalDateTime(value);
		    		sValue = date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
				}
		      context.put(id,(sValue == null ? value : sValue));
			 }
		}
		
		return context;
	}
}
