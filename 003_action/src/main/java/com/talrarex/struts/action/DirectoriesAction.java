/*
 * Lists every archive directory for any request whose session carries a username, with no further
 * rights check. Directories are loaded with their device and parent, paired with free-space values
 * fetched in one call, and turned into DirectoryDto objects that the view reads from the
 * alDirectories attribute. The create and delete actions reuse convertToDirectoryDto and
 * DirectoryDto to rebuild the same list after they change data.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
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

public class DirectoriesAction extends Action {

	public static Logger log = Logger.getLogger(DirectoriesAction.class);

	public DirectoriesAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		log.debug("******************************DevicesAction********************");

		HttpSession session = request.getSession(false);

		// A missing session or username forwards to welcome; no other right is checked.
		if (session != null && session.getAttribute("username") != null) {
			// uzytkownik ma prawa

			ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			// device and rootDir are named for loading along with each directory, and the view
			// reads both through the DTOs.
			List<Directory> dirs = as.getAllDirectories(new String[]{"device", "rootDir"});
			Map<Long, Long> dirsFreeSpace = as.getAllDirectoriesFreeSpaceFromDB();
			List<DirectoryDto> dirsDto = dirs.stream().map(d -> convertToDirectoryDto(d, dirsFreeSpace)).collect(Collectors.toList());
			request.setAttribute("alDirectories", dirsDto);

			return mapping.findForward("showDirectories");
		} else {
			// uzytkownik nie ma uprawnien
			return mapping.findForward("welcome");
		}
	}

	/**
	 * Copies the directory's fields and adds the free space found under its id in dirsFreeSpace. A
	 * directory absent from the map gets null there, while its stored directoryFreeSpace is still
	 * copied.
	 */
	public static DirectoryDto convertToDirectoryDto(Directory dir, Map<Long, Long> dirsFreeSpace) {
		DirectoryDto dto = new DirectoryDto();
		dto.setId(dir.getId());
		dto.setRootDir(dir.getRootDir());
		dto.setDevice(dir.getDevice());
		dto.setDirectoryName(dir.getDirectoryName());
		dto.setDirectorySize(dir.getDirectorySize());
		dto.setDirectoryThreshold(dir.getDirectoryThreshold());
		dto.setDirectoryFreeSpace(dir.getDirectoryFreeSpace());
		dto.setTrueDirectoryFreeSpace(dirsFreeSpace.get(dir.getId()));

		return dto;
	}

	/**
	 * Holder for one row of the list view. rootDir and device hold the entities as given. The two
	 * free-space fields keep the value stored on the directory and the value from
	 * getAllDirectoriesFreeSpaceFromDB side by side.
	 */
	public static class DirectoryDto {
		private Long id;

		private Directory rootDir;

		private Device device;

		private String directoryName;

		private Long directorySize;


		private Long directoryThreshold;


		private Long directoryFreeSpace;

		private Long trueDirectoryFreeSpace;

		public Long getId() {
			return id;
		}

		public Directory getRootDir() {
			return rootDir;
		}

		public Device getDevice() {
			return device;
		}

		public String getDirectoryName() {
			return directoryName;
		}

		public Long getDirectorySize() {
			return directorySize;
		}

		public Long getDirectoryThreshold() {
			return directoryThreshold;
		}

		public Long getDirectoryFreeSpace() {
			return directoryFreeSpace;
		}

		public Long getTrueDirectoryFreeSpace() {
			return trueDirectoryFreeSpace;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public void setRootDir(Directory rootDir) {
			this.rootDir = rootDir;
		}

		public void setDevice(Device device) {
			this.device = device;
		}

		public void setDirectoryName(String directoryName) {
			this.directoryName = directoryName;
		}

		public void setDirectorySize(Long directorySize) {
			this.directorySize = directorySize;
		}

		public void setDirectoryThreshold(Long directoryThreshold) {
			this.directoryThreshold = directoryThreshold;
		}

		public void setDirectoryFreeSpace(Long directoryFreeSpace) {
			this.directoryFreeSpace = directoryFreeSpace;
		}

		public void setTrueDirectoryFreeSpace(Long trueDirectoryFreeSpace) {
			this.trueDirectoryFreeSpace = trueDirectoryFreeSpace;
		}
	}
}
