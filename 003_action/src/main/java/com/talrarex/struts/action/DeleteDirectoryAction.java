/*
 * Deletes one archive directory for a user who passes the system.admin right check. It loads the
 * directory named by the directoryId parameter with its document classes and device, fetches its
 * subdirectories, and runs validateDelete. If that passes, the directory's size is added back to
 * the device's free space and the device is saved before the directory is deleted. The list is
 * rebuilt for every outcome and forwarded to the directory list view, with message and messageType
 * telling the outcome.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;

public class DeleteDirectoryAction extends Action {

	public static Logger log = Logger.getLogger(DeleteDirectoryAction.class);

	public DeleteDirectoryAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.debug("******************************DeleteDirectoryAction********************");

		HttpSession session = request.getSession(false);
		String userName = (String) session.getAttribute("username");

		// A result of 0 allows deletion; any other value forwards to welcome without touching
		// data.
		int rights = Authorization.checkRight("system.admin", userName, false, false);

		if (rights == 0) {
			// uzytkownik ma prawa
			String directoryId = request.getParameter("directoryId");

			DBManagement dbm = new DBManagement();

			long dirId = (new Long(directoryId)).longValue();

			ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			Directory dir = as.getDirectory(dirId, "docClasses", "device");

			List<Directory> subDirs = as.getSubDirectories(dir.getId());

			boolean valid = validateDelete(request, dir, subDirs);

			if (valid) {
				Device device = dir.getDevice();
				// Free space is credited before the delete. For example, a device with 1000 free
				// that holds a directory of size 300 is saved with 1300.
				long lNewDeviceFreeSpace = device.getDeviceFreeSpace().longValue() + dir.getDirectorySize().longValue();
				device.setDeviceFreeSpace(new Long(lNewDeviceFreeSpace));
				as.updateDevice(device);

				as.deleteDirectory(dirId);

				request.setAttribute("auditSuccess", true);
				request.setAttribute("message", MessageHelper.getMessage("Katalog_zostal_pomyslnie_usuniety") + ".");
			}

			// The list is rebuilt the same way as after creation, so the view shows the current
			// directories whether or not deletion went through.
			DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
			dc.setFetchMode("device", FetchMode.JOIN);
			List<Directory> dirs = as.findDirectoriesByCriteria(dc);
			Map<Long, Long> dirsFreeSpace = as.getAllDirectoriesFreeSpaceFromDB();
			List<DirectoriesAction.DirectoryDto> dirsDto = dirs.stream().map(d -> DirectoriesAction.convertToDirectoryDto(d, dirsFreeSpace)).collect(Collectors.toList());
			request.setAttribute("alDirectories", dirsDto);

			return mapping.findForward("showNewDirectories");

		} else {
			// uzytkownik nie ma uprawnien
			log.debug("Nie można usunąć katalogu z powodu braku uprawnień");
			return mapping.findForward("welcome");
		}
	}

	/**
	 * A directory can be deleted only when no document class references it and no directory names
	 * it as parent. messageType starts as error and becomes success only when both checks pass.
	 */
	private boolean validateDelete(HttpServletRequest request, Directory dir, List<Directory> subDirs) {
		request.setAttribute("messageType", "error");
		if (dir.getDocClasses().size() > 0) {
			request.setAttribute("message", 
					MessageHelper.getMessage("Nie_mozna_usunac_katalogu_wykorzystywanego_w_jednej_z_klas_dokumentow") + ".");
			return false;
		}

		if (subDirs.size() > 0) {
			request.setAttribute("message", 
					MessageHelper.getMessage("Nie_mozna_usunac_katalogu_bedacego_katalogiem_nadrzednym_innego_katalogu") + ".");
			return false;
		}

		request.setAttribute("messageType", "success");
		return true;
	}
}
