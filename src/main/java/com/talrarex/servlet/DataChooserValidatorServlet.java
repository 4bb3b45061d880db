/*
 * Validates data chooser values posted by a form and answers in plain text. The posted variables
 * parameter must be a JSON array whose first two elements are arrays of chooser objects; both are
 * merged into one list and checked in order. A single DataChooserValidator is built from the first
 * chooser's process, activity and package data fields. The first failing chooser supplies the
 * error message, and any exception also counts as a failure.
 */
package com.talrarex.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.talrarex.util.dcValidator.DataChooserValidator;
import com.talrarex.util.dcValidator.DcValidationError;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Servlet słuzący do walidacji datachoserów
 * 
 */
public class DataChooserValidatorServlet extends HttpServlet {
	
    private static Logger log = Logger.getLogger( 
			DataChooserValidatorServlet.class );
    
    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
    	String message = "";
    	boolean check = false;
		I18N oMessage = new I18N(req);
        JsonParser parser = new JsonParser();
        try {
	    	String variables = req.getParameter("variables");
	    	Object obj = parser.parse(variables);
	    	JsonArray jsArray = (JsonArray) obj;
	    	ArrayList<DataChooserToValidate> DCs = new ArrayList<DataChooserToValidate>();
	    	JsonArray singleDCs = new JsonArray();
	    	// Gson's JsonArray.get throws IndexOutOfBoundsException for a missing index, so a
	    	// variables array with fewer than two elements ends in the catch block and the reply
	    	// is the failure message.
	    	if (jsArray.get(0) != null) {
	    		JsonElement jo = jsArray.get(0);
	    		// A JSON null first element leaves singleDCs as the empty array created above, so
	    		// no choosers are added from it.
	    		if (!jo.isJsonNull())
	    			singleDCs = (JsonArray) jo;
	    		for (JsonElement DC : singleDCs) {
	    			// Each element must be a JSON object; anything else fails the cast and is
	    			// answered as a failure.
	    			DataChooserToValidate dataChooserToValidate = new DataChooserToValidate((JsonObject)DC);
	    			DCs.add(dataChooserToValidate);
	    		}
	    	}
	    	if (jsArray.get(1) != null) {
	    		JsonElement jo = jsArray.get(1);
	    		if (!jo.isJsonNull())
	    			singleDCs = (JsonArray) jo;
	    		for (JsonElement DC : singleDCs) {
	    			DataChooserToValidate dataChooserToValidate = new DataChooserToValidate((JsonObject)DC);
	    			DCs.add(dataChooserToValidate);
	    		}
	    	}
	    	DataChooserValidator dcval = null;
	    	// check starts true, so an empty list of choosers is answered with _OK_.
	    	check = true;
	    	
	    	String procDefId = null;
	    	// first data chooser that failed validation, null when all passed
	    	DataChooserToValidate invalidDc = null;
	    	for (DataChooserToValidate dc : DCs) {
	    		// The process definition id is resolved once, from the first chooser's process id,
	    		// and is reused for every later chooser and for the error message.
	    		if (procDefId == null)
	    			procDefId = SharkFunctions.getProcessDefId(dc.getProcessId());
	    		
	    		// The validator is created only for the first chooser and then reused, so every
	    		// chooser is checked against the first chooser's process, activity and data
	    		// fields.
	    		if (dcval == null) {
	    			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
	    			dcval = new DataChooserValidator(dc.getProcessId(),dc.getActivityId(),pack.getDataFields());
	    		}
	    		log.debug("Waliduje DC o nazwie: " + dc.getName());
	    		check = dcval.validateDataChooser(dc);
	    		if (!check) {
	    			invalidDc = dc;
	    			break;
	    		}
	    	}
	    	if (invalidDc != null) {
	    		// getValidationError may return null; message then stays empty and the generic
	    		// fallback below is used.
	    		DcValidationError error = dcval.getValidationError();
	    		if (error != null) {
	    			// A chooser inside a variable set gets a message that also carries the set's
	    			// title and row number.
	    			if (invalidDc.isVariableSetDC()) {
	    				message = error.getVariableSetMessage(procDefId, invalidDc.getVariableSetTitle(), invalidDc.getRowNr());
	    			} else
	    				message = error.getMessage(procDefId);
	    		}
	    	}
        } catch (Exception e) {
        	// Parse errors, failed casts and validator exceptions all end here and produce the
        	// failure reply.
        	check = false;
        	log.error(e.getMessage(), e);
        }
        // The fallback is built from two I18N keys and an exclamation mark; it is also computed
        // when check is true, but in that case it is never printed.
        if (StringUtils.isEmpty(message)) {
        	message =  oMessage.getString("Lista_rozwijana") 
        			+ " " + oMessage.getString("posiada_nieprawidlowa_wartosc") + "!";
        	
        }
        PrintWriter pw = resp.getWriter();
        // The literal _OK_ marks success, and any other body is the error message.
        if (check)
			pw.print("_OK_");
        else {
        	pw.print(message);
        }
	}
}
