package com.talrarex.struts.action;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.support.DirectoryMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DirectoriesAction extends Action
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		return (mapping.findForward("showDirectories"));
	}

	/**
	 * The list, add and delete actions fill "alDirectories" the same way: the directory as DirectoryMapper maps it,
	 * with its true free space from the map keyed by directory id (null when the map has no entry).
	 */
	public static DirectoryDto convertToDirectoryDto(Directory dir, Map<Long, Long> dirsFreeSpace) {
		DirectoryDto dto = SpringContext.getBean(DirectoryMapper.class).fromEntity(dir);
		dto.setTrueDirectoryFreeSpace(dirsFreeSpace.get(dir.getId()));
		return dto;
	}
}
