/*
 * Reads an uploaded license file, checks that it decodes to the expected number of parameters, and
 * replies with a JSON description of its limits. Only requests whose session carries a "username"
 * attribute are served, and GET is handled the same as POST. For a file that decodes correctly,
 * its encrypted data and public key are stored in TempLicenseFile. The reply then lists the file
 * name, size and limits, plus whether LicenseVerificator allows the license to be loaded. Any
 * failure produces the bad-file JSON instead, and the uploaded part's stream is closed and its
 * storage deleted before the reply is written.
 */
package com.valdador.pwfl.servlet;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.InternalLicenseService;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseFile;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensePreview extends HttpServlet {
	
	private static final Logger log = Logger.getLogger(LicensePreview.class);
	private static final long serialVersionUID = 1L;

	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response); 
    }
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		
		PrintWriter printWriter = null;
		JSONObject answer = null;
		InputStream is = null;
		Part licensePart = null;
		
		// Without a session, or without a username attribute, the method returns before the try
		// block, so nothing is written to the response body.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return;
		}
		try {
			// only the first uploaded part is read as the license file
			Iterator<Part> iterator = request.getParts().iterator();
			if (iterator.hasNext()) {
				Part part = iterator.next();
				is = part.getInputStream();
				licensePart = part;
			}
			// When the request has no parts, the stream passed here is null.
			LicenseFile license = new LicenseFile(is);
			// The bean is looked up by name and cast; a bean of another type would raise
			// ClassCastException, which the generic catch turns into the bad-file reply.
			InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
			List<String> parameters = ls.readLicenseData(license);
			// A parameter count other than LicenseData.getNumberOfParams() marks the file as bad.
			// The return still runs the finally block, which writes that answer.
			if (parameters.size() != LicenseData.getNumberOfParams()){ 
				answer = badFileJson(licensePart);
				return;
			}
			// Only a file that passed the count check reaches this point, so only such a file's
			// encrypted data and encoded public key are kept in TempLicenseFile.
			TempLicenseFile tlf = TempLicenseFile.getInstance();
			tlf.setLicenseData(license.getEncryptedData());
			tlf.setPublicKey(license.getPublicKey().getEncoded());
			answer = getLicenseInfo(parameters, licensePart);
		} catch (LicenseInvalidException e) {
			log.error(e.getMessage(), e);
			answer = badFileJson(licensePart);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			answer = badFileJson(licensePart);
		} finally {
			// The stream is non-null only when a part was read, and in that case licensePart is
			// set too. delete() removes the part's stored upload after its stream is closed.
			if (is != null) {
				is.close();
				licensePart.delete();
			}
			// The answer is written in finally, so every path past the session check sends a JSON
			// reply, including the early return on a wrong count.
			try {
				printWriter = response.getWriter();
				printWriter.print(answer);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
	/**
	 * Builds a data array holding one object with the file name and one with the size, followed by
	 * type/value pairs whose types are localized labels. It then adds success, badfile=false and
	 * canBeLoaded.
	 */
	private JSONObject getLicenseInfo(List<String> parameters, Part fileItem) throws JSONException{
		JSONArray restrictions = new JSONArray();
		JSONObject fileInfo = new JSONObject();
		fileInfo.put("filename", fileItem.getSubmittedFileName());
		restrictions.put(fileInfo);
		fileInfo = new JSONObject();
		fileInfo.put("filesize", fileItem.getSize());
		restrictions.put(fileInfo);
		JSONObject restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
		// Each limit reads a fixed parameter position (5, 2, 3, 6, then 7 for the id list), and a
		// value of "0" is shown as "N/A". Here only the text before the first space is kept, so "X
		// Y" becomes "X".
		restriction.put("value", parameters.get(5).equals("0") ? "N/A" : parameters.get(5).split(" ")[0]);
		restrictions.put(restriction);
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
		restriction.put("value", parameters.get(2).equals("0") ? "N/A" : parameters.get(2));
		restrictions.put(restriction);
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
		restriction.put("value", parameters.get(3).equals("0") ? "N/A" : parameters.get(3));
		restrictions.put(restriction);
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
		restriction.put("value", parameters.get(6).equals("0") ? "N/A" : parameters.get(6));
		restrictions.put(restriction);
		// Ids separated by ";" are joined with ", ", so "A;B" becomes "A, B"; a lone "0" stays "0"
		// and is then shown as "N/A".
		List<String> processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(";")));
		String processes = "";
		for(String process: processesId){
			if(processes.equals("")){
				processes += process;
			} else {
				processes += ", " + process;
			}
		}
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Id_procesow"));
		restriction.put("value", processes.equals("0") ? "N/A" : processes);
		restrictions.put(restriction);
		JSONObject data = new JSONObject();
		data.put("success", true);
		// An empty string means the license may be loaded; any other text is taken as the reason
		// it may not, and is sent as errortext.
		String canLicenseBeLoaded = LicenseVerificator.canLicenseBeLoaded(parameters);
		if (!canLicenseBeLoaded.equals("")) {
			data.put("canBeLoaded", false);
			data.put("errortext", canLicenseBeLoaded);
		} else {
			data.put("canBeLoaded", true);
		}
		data.put("badfile", false);
		data.put("data", restrictions);
		return data;
	}
	
	/**
	 * In the failure reply, success stays true while badfile=true tells the client the file was
	 * rejected. It carries the localized damaged-file message and the file's name and size.
	 */
	private JSONObject badFileJson(Part fileItem) {
		JSONObject data = new JSONObject();
		try {
			data.put("success", true);
			data.put("badfile", true);
			data.put("errortext", MessageHelper.getMessage("Plik_z_licencja_jest_uszkodzony")+".");
			JSONArray fileInfo = new JSONArray();
			JSONObject info = new JSONObject();
			info.put("filename", fileItem.getSubmittedFileName());
			fileInfo.put(info);
			info = new JSONObject();
			info.put("filesize", fileItem.getSize());
			fileInfo.put(info);
			data.put("data", fileInfo);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		return data;
	}
}
