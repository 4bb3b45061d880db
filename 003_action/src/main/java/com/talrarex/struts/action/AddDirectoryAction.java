/*
 * Creates a directory record on an archive device when the session user passes the system.admin
 * right check. It reads the form parameters, resolves the optional parent directory and the
 * device, and runs validateForm before building and saving a Directory through
 * ArchiveStorageService. Whatever the outcome, it then reloads all directories, converts them with
 * DirectoriesAction.convertToDirectoryDto and forwards to the list view. The outcome text reaches
 * the view in the message and messageType request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDirectoryAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(AddDirectoryAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws SQLException {
		HttpSession session = request.getSession(false);
		String userName = (String) session.getAttribute("username");

		// Only a result of 0 lets the request through; any other value skips all work and forwards
		// to the welcome view.
		int rights = Authorization.checkRight("system.admin", userName, false, false);

		if (rights == 0) {
			// uzytkownik ma prawa

			String directoryName = request.getParameter("directoryName");
			String directorySize = request.getParameter("directorySize");
			String directoryTreshold = request.getParameter("directoryTreshold");
			String rootDirectory = request.getParameter("rootDirectory");
			String deviceId = request.getParameter("deviceName");
			ArchiveStorageService archiveStorageService = ServiceFactory.getArchiveStorageService();
			Directory rootDir = null;
			// An empty rootDirectory parameter leaves rootDir null, so validateForm checks for
			// name clashes among top-level directories only.
			if (!StringUtils.isEmpty(rootDirectory)) {
				rootDir = archiveStorageService.getDirectory(new Long(rootDirectory));
			}

			// The device id comes from the deviceName parameter; a blank one skips creation and
			// reports an error, but the list below is still rebuilt.
			if (StringUtils.isNotBlank(deviceId)) {

				Device device = archiveStorageService.getDeviceById(new Long(deviceId));

				// tworzymy nowy katalog
				boolean valid = validateForm(request, directoryName, directorySize, directoryTreshold, rootDir, device,
						archiveStorageService);

				if (valid) {
					Directory directory = new Directory();
					directory.setDevice(device);
					directory.setRootDir(rootDir);
					directory.setDirectoryName(directoryName);
					// validateForm has already parsed both values as long, so these conversions do
					// not throw on this path.
					directory.setDirectorySize(new Long(directorySize));
					directory.setDirectoryThreshold(new Long(directoryTreshold));

					try {
						// On success, messageType keeps the success value set by validateForm, and
						// the audit parameter reads the directory id only after createDirectory
						// returns.
						archiveStorageService.createDirectory(directory);
						request.setAttribute("message", MessageHelper.getMessage("Katalog_zostal_pomyslnie_dodany") + ".");
						request.setAttribute("auditSuccess", true);
						request.setAttribute("auditExtraParam", "directoryId=" + directory.getId());
						request.setAttribute("continueAdd", request.getParameter("continueAdd"));

					} catch (Exception ex) {
						log.error(ex.getMessage(), ex);
						request.setAttribute("messageType", "error");
						request.setAttribute("message", MessageHelper.getMessage("Nie_udalo_sie_utworzyc_katalogu_na_dysku") + ". " +
								MessageHelper.getMessage("Nazwa_katalogu_nie_moze_zawierac_niedozwolonych_znakow") + ".");
					}

				}
			} else {
				request.setAttribute("messageType", "error");
				request.setAttribute("message", MessageHelper.getMessage("Prosze_wybrac_urzadzenie") + ".");
			}
			//Wyswietlenie danych
			DetachedCriteria criteria = DetachedCriteria.forClass(Directory.class);
			criteria.setFetchMode("device", FetchMode.JOIN);
			List<Directory> dirs = archiveStorageService.findDirectoriesByCriteria(criteria);
			Map<Long, Long> dirsFreeSpace = archiveStorageService.getAllDirectoriesFreeSpaceFromDB();
			List<DirectoriesAction.DirectoryDto> dirsDto = dirs.stream().map(d -> DirectoriesAction.convertToDirectoryDto(d, dirsFreeSpace)).collect(Collectors.toList());
			request.setAttribute("alDirectories", dirsDto);

			return mapping.findForward("showNewDirectories");

		} else {
			// uzytkownik nie ma uprawnien
			log.debug("Nie można utworzyć katalogu z powodu braku uprawnień");
			return mapping.findForward("welcome");
		}
	}

	/**
	 * Checks stop at the first failure, leaving its text in message, in this order: blank name,
	 * missing device, duplicate name, unparsable size, too little device space, unparsable
	 * threshold. For example, size 500 on a device with 400 free fails with the no-space message
	 * before the threshold is parsed.
	 */
	private boolean validateForm(HttpServletRequest request, String name, String size, String treshold,
			Directory rootDir, Device device, ArchiveStorageService as) {
		request.setAttribute("messageType", "error");
		if (StringUtils.isBlank(name)) {
			request.setAttribute("message", MessageHelper.getMessage("Prosze_podac_nazwe_katalogu") + ".");
			return false;
		}

		if (device == null) {
			request.setAttribute("message", 
					MessageHelper.getMessage("Wybrane_urzadzenie_nie_istnieje_juz_w_systemie") + ".");
			return false;
		}

		boolean dirExists = false;
		// The device's directory set is loaded by device name, and names are compared
		// case-sensitively. With no parent only top-level directories count; otherwise only
		// directories whose parent id equals rootDir's id count.
		Set<Directory> allDirs = ServiceFactory.getArchiveStorageService().getDevice(device.getDeviceName(), "directories").getDirectories();
		if (rootDir == null)
			dirExists = allDirs.stream().anyMatch(d -> (d.getRootDir() == null) && d.getDirectoryName().equals(name));
		else
			dirExists = allDirs.stream()
					.filter(d -> (d.getRootDir() != null) && (rootDir.getId().equals(d.getRootDir().getId())))
					.anyMatch(d -> d.getDirectoryName().equals(name));
		if (dirExists) {
			request.setAttribute("message", 
					MessageHelper.getMessage("Katalog_o_podanej_nazwie_juz_istnieje_dla_wybranego_urzadzenia"));
			return false;
		}

		long dirSize = 0;
		try {
			dirSize = (new Long(size)).longValue();
		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message", MessageHelper.getMessage("Niepoprawna_wartosc_rozmiaru_katalogu") + ".");
			return false;
		}

		// A size equal to the free space passes; only a strictly larger size is rejected.
		if (device.getDeviceFreeSpace() < dirSize) {
			request.setAttribute("message", MessageHelper.getMessage("Brak_miejsca_na_wskazanym_urzadzeniu") + ".");
			return false;
		}

		// The parsed value is discarded; the parse only rejects non-numeric input.
		try {
			(new Long(treshold)).longValue();
		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message", MessageHelper.getMessage("Niepoprawna_wartosc_progu_przepelnienia") + ".");
			return false;
		}

		request.setAttribute("messageType", "success");
		return true;
	}
}
