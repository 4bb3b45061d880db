/*
 * Runs the administration of XPDL workflow packages. GET lists the .xpdl files in the repository
 * directory as {"files":[{"name":...}]}. POST branches on actionType to close, update, compare,
 * list versions, refresh the cache, clear unused versions or load packages, through
 * XpdlPackageManager and the Shark admin interface. Each reply is JSON text written straight to
 * the response. Failure replies carry a localized msg built from I18N keys. Changing actions set
 * the auditSuccess request attribute only on success, and a missing or unknown actionType gets 400
 * with no body.
 */
package com.talrarex.servlet.packages;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.xpdl.XMLInterface;
import org.springframework.context.i18n.LocaleContextHolder;

public class PackageManagementServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(PackageManagementServlet.class);

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("Pobieranie plików xpdl możliwych do wgrania.");
        File xpdlDir = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
        // Expects the repository path to name an existing directory, because File.list returns
        // null otherwise.
        String[] xpdls = xpdlDir.list();
        // The array length is only an upper bound on capacity, since names without the xpdl
        // extension are skipped.
        List<XpdlFile> files = new ArrayList<XpdlFile>(xpdls.length);
        for (String fileName : xpdls) {
            if (FilenameUtils.isExtension(fileName, "xpdl")) {
                files.add(new XpdlFile(fileName));
            }
        }
        Map<String, List<XpdlFile>> result = new HashMap<>();
        result.put("files", files);
        resp.getWriter().write(GsonFactory.getGson().toJson(result));
    }
    
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		I18N oMessage = new I18N(request);
		// The difference renderer shares this request's message source, so its HTML uses the same
		// translations as the error messages.
		XpdlDifferences diff = new XpdlDifferences(oMessage);
		String action = request.getParameter("actionType");
		if (action == null) {
			log.info("Brak parametru actionType!!!");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Actions are compared with equalsIgnoreCase, so "ClosePackage" is accepted as well.
		if (action.equalsIgnoreCase("closePackage")) {
			String packageId = request.getParameter("packageId");
			String packageVersion = request.getParameter("packageVersion");
			try {
				XpdlPackageManager.getInstance().closePackage(packageId, packageVersion);
				response.getWriter().write("{success:true}");
                request.setAttribute("auditSuccess", true);
			} catch (PackageHasActiveProcesses e1) {
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu") + ". "
						+ oMessage.getString("W_bazie_danych_istnieja_procesy_skojarzone_z_tym_pakietem") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (PackageInUse e2) {
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu") + ". "
						+ oMessage.getString("Pakiet_jest_aktualnie_uzywany") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (Exception e) {
				log.error("Error closing package [" + packageId + "#" + packageVersion + "]", e);
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu") + ". "
						+ oMessage.getString("Wystapil_nieoczekiwany_blad") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			}
		} else if (action.equalsIgnoreCase("updatePackage")) {
			String packageId = request.getParameter("packageId");
			Boolean updateFilledTables = Boolean.valueOf(request.getParameter("updateFilledTables"));
			// The current version is read before the update so that the difference report compares
			// previous against new. This call runs outside the try, so its exceptions do not
			// become a msg reply.
			String newestVersion = XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
			try {
                XpdlPackageManager.getInstance().updatePackage(packageId, updateFilledTables);
                String newVersion = XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
                // An empty difference report gives isempty:true. Otherwise the HTML is passed
                // through Gson so that its quotes and line breaks are escaped into a valid JSON
                // string.
                String errors = diff.getAllXpdlDifferencesHtml(packageId, newestVersion, newVersion);
                if (StringUtils.isEmpty(errors)) {
                    response.getWriter().write("{\"success\":true,\"isempty\":true}");
                } else {
                    response.getWriter().write(
                            String.format("{\"success\":true,\"isempty\":false,\"errors\":%s}", 
                                GsonFactory.getGson().toJson(errors)));
                }
				// Reached only when the update and the report both succeed, so failed updates are
				// never marked for audit.
				request.setAttribute("auditSuccess", true);
			} catch (TooManyProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (WrongProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (PackageInvalid e) {
				String msg = oMessage.getString("Nie_mozna_odswiezyc_tego_pakietu") + ". "
						+ oMessage.getString("Pakiet_jest_niepoprawny") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (XpdlPackageValidationException e) {
				// The validation detail is translated for the locale in Spring's
				// LocaleContextHolder and joined with <br> for HTML display.
				Locale locale = LocaleContextHolder.getLocale();
				String msg = oMessage.getString("xpdl.validation.failure") 
						+ "<br>" + e.getTranslatedMessage(locale);
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (Exception e) {
				log.error("Error updating package [" + packageId + "]", e);
				String msg = oMessage.getString("Nie_mozna_odswiezyc_tego_pakietu") + ". "
						+ oMessage.getString("Wystapil_nieoczekiwany_blad") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			}
		} else if (action.equalsIgnoreCase("packageDifferences")) {
			String packageId = request.getParameter("packageId");
			String firstPackageVersion = request.getParameter("firstPackageVersion");
			String secondPackageVersion = request.getParameter("secondPackageVersion");
            // This read-only branch has no try, so a failure in the difference lookup propagates
            // out of doPost.
            String errors = diff.getAllXpdlDifferencesHtml(packageId, firstPackageVersion, secondPackageVersion);
            if (StringUtils.isEmpty(errors)) {
                response.getWriter().write("{\"success\":true,\"isempty\":true}");
            } else {
                response.getWriter().write(
                        String.format("{\"success\":true,\"isempty\":false,\"firstver\":%s,\"secondver\":%s,\"errors\":%s}", 
                            GsonFactory.getGson().toJson(firstPackageVersion),
                            GsonFactory.getGson().toJson(secondPackageVersion),
                            GsonFactory.getGson().toJson(errors)));
            }
		} else if (action.equalsIgnoreCase("packageVersions")) {
			String packageId = request.getParameter("packageId");
			XMLInterface xmlInterface = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface();
            // Each version string must parse as an int, or NumberFormatException propagates.
            // Sorting as numbers puts "10","2","9" in the order 2, 9, 10, where a string sort
            // would put 10 first.
            ArrayList<String> packageVersions = (ArrayList<String>) xmlInterface.getAllPackageVersions(packageId);
            ArrayList<Integer> iPackageVersions = new ArrayList<>();
            for (String packageVersion : packageVersions) {
                iPackageVersions.add(Integer.valueOf(Integer.parseInt(packageVersion)));
            }
            Collections.sort(iPackageVersions);
            // Each version is wrapped in its own single-element list, so the versions 2, 9 and 10
            // are sent as [[2],[9],[10]].
            ArrayList<ArrayList<Integer>> versions = new ArrayList<>();
            for (int i = 0; i < iPackageVersions.size(); i++) {
                versions.add(new ArrayList<Integer>());
                versions.get(i).add(iPackageVersions.get(i));
            }
            response.getWriter().write(
                    String.format("{\"success\":true,\"packageid\":%s,\"versions\":%s}", 
                        GsonFactory.getGson().toJson(packageId),
                        GsonFactory.getGson().toJson(versions)));

		} else if (action.equalsIgnoreCase("updatePackageCache")) {
			try {
				// Only BaseException is turned into a message; other exceptions propagate.
				Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();
				response.getWriter().write("{success:true}");
			} catch (BaseException e) {
				log.error("Nie udało się odświeżyć cache'u pakietów.", e);
				String msg = oMessage.getString("Nie_udalo_sie_odswiezyc_pamieci_podrecznej_pakietow") + ". "
						+ oMessage.getString("Wystapil_nieoczekiwany_blad") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			}
		} else if (action.equalsIgnoreCase("clearPackage")) {
			String packageId = request.getParameter("packageId");
            // The reply reports how many unused versions were closed. Nothing is caught here, so
            // the audit flag is set whenever the call returns.
            int count = XpdlPackageManager.getInstance().closeUnusedPackageVersions(packageId);
            response.getWriter().write("{success:true, count:" + count + "}");
			request.setAttribute("auditSuccess", true);
		} else if (action.equalsIgnoreCase("loadPackage")) {
			String url = request.getParameter("xpdlname");
			if (StringUtils.isEmpty(url)) {
				log.warn("Brak parametru xpdlname!");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// Both paths are made canonical, which resolves ".." and symbolic links.
			// Path.startsWith then compares whole name elements, so with repository R, "../a.xpdl"
			// resolves outside R and is rejected with 400.
			File repository = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH).getCanonicalFile();
			File xpdlFile = new File(repository, url).getCanonicalFile();
			if (!xpdlFile.toPath().startsWith(repository.toPath())) {
				log.warn("Niepoprawny parametr xpdlname: " + url);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// The path passed on is built from the raw name, but the check above has already shown
			// that it resolves inside the repository.
			url = XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH 
					+ File.separator + url;
			try {
				XpdlPackageManager.getInstance().loadPackage(url);
				response.getWriter().write("{success:true}");
				request.setAttribute("auditSuccess", true);
			} catch (TooManyProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (WrongProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (PackageInvalid e) {
				String msg = oMessage.getString("Nie_mozna_zaladowac_pakietu") + ". "
						+ oMessage.getString("Pakiet_jest_niepoprawny") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (XpdlPackageValidationException e) {
				Locale locale = LocaleContextHolder.getLocale();
				String msg = oMessage.getString("xpdl.validation.failure") 
						+ "<br>" + e.getTranslatedMessage(locale);
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			} catch (Exception e) {
				log.error("Error loading package from [" + url + "]", e);
				String msg = oMessage.getString("Nie_mozna_zaladowac_pakietu") + ". "
						+ oMessage.getString("Wystapil_nieoczekiwany_blad") + "!";
				response.getWriter().write("{success:false, msg:\"" + msg + "\"}");
			}
		} else {
			// An actionType that matches no branch gets 400 with an empty body.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

    /**
     * Holds one file name. Gson serializes one of these for each entry in the GET listing.
     */
    class XpdlFile {
        private String name;
        public XpdlFile() {}
        public XpdlFile(String name) {this.name = name;}
        public String getName() {return name;}
        public void setName(String name) {this.name = name;}
    }
}
