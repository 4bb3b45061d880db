/*
 * Deletes an archive directory for a user with full system administration rights, returns its size
 * to the device's free space, and redisplays the directory list. The directory is loaded with its
 * document classes and device, and its subdirectories are fetched. validateDelete refuses the
 * deletion if either collection is non-empty and sets messageType. On the valid path the device
 * update is saved before the directory is deleted. Whatever the outcome, all directories are
 * reloaded with their devices joined, converted to DTOs with free-space figures, and forwarded to
 * showNewDirectories.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;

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
	
	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception 
	{
		log.info("******************************DeleteDirectoryAction********************");
		
		HttpSession session=request.getSession( false );
		if( session==null )
		{
			// No session leads to disconnect, while missing rights lead to welcome.
			return mapping.findForward("disconnect");
		}
        String userName = (String)session.getAttribute("username");
		 
        int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(),
				userName, false, false);
		if( rights==Authorization.FULL )
		{
			String directoryId = request.getParameter("directoryId");
			new DBManagement();
			
			// A missing or non-numeric directoryId throws NumberFormatException out of execute.
			long dirId = new Long( directoryId );
			
			ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			// "docClasses" and "device" name the associations loaded with the directory;
			// validation reads the first and the free-space update reads the second.
			Directory dir = as.getDirectory( dirId, "docClasses", "device" );
			List<Directory> subDirs = as.getSubDirectories( dir.getId() );
			
			//walidacja
			boolean valid = validateDelete(request, dir, subDirs);
			
			//jeśli jest OK
			if(valid){
				//usunięcie katalogu
				Device device = dir.getDevice();
				 
				// pole informujące o wolnym miejscu na urządzeniu
				long lNewDeviceFreeSpace = device.getDeviceFreeSpace() + dir.getDirectorySize() ;
				// Example: a device with 1000 free and a directory of size 250 is stored back with
				// 1250 free.
				device.setDeviceFreeSpace( new Long( lNewDeviceFreeSpace ) );
				
				// The device's new free space is saved first, and the directory is deleted
				// afterwards.
				as.updateDevice( device );
				
				as.deleteDirectory( Long.valueOf( dirId ) );
				// auditSuccess and the success message are set only on the valid path.
				request.setAttribute( "auditSuccess", true );
				request.setAttribute("message", MessageHelper.getMessage("Katalog_zostal_pomyslnie_usuniety")+".");
			}
			
			DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
	        // The device is join-fetched with each directory so that the DTO conversion can read
	        // it.
	        dc.setFetchMode("device", FetchMode.JOIN);
	        List<Directory> dirs = as.findDirectoriesByCriteria(dc);
	        // Free space keyed by directory id, passed to every DTO conversion.
	        Map<Long, Long> dirsFreeSpace = as.getAllDirectoriesFreeSpaceFromDB();
	        List<DirectoryDto> dirsDto = dirs.stream().map(d -> DirectoriesAction.convertToDirectoryDto(d, dirsFreeSpace)).collect( Collectors.toList() );
	        request.setAttribute("alDirectories", dirsDto);
			 			
			return mapping.findForward("showNewDirectories");
		}
		else
		{	
			log.info("Nie mo\u017cna usun\u0105\u0107 katalogu z powodu braku uprawnie\u0144");
        	return mapping.findForward("welcome");        	
		}
		
	}
	
	
	 /**
     * Metoda sprawdza czy można usunąć katalog:
     * - jeżeli klasa dokumentów korzysta z tego katalogu nie można go usunąć
     * - jeżeli ten katalog jest katalogiem nadrzędnym dla innego to też nie można go usunąć.
     * 
     * @param dir obiekt klasy Directory do weryfikacji usuwania
     * @return wartość boolean określająca czy usuwanie jest możliwe
     */
    private boolean validateDelete(HttpServletRequest request, Directory dir, List<Directory> subDirs ){

        // Set to error first so that both early returns keep it; it switches to success only when
        // both checks pass.
        request.setAttribute("messageType", "error");

        // jesli katalog jest używany w klasie dokumentów to nie można go usunąć
        if( dir.getDocClasses().size() > 0 ){
            // Document class use is checked first, so a directory that is both used by a class and
            // a parent reports only this message.
            request.setAttribute("message", MessageHelper.getMessage("Nie_mozna_usunac_katalogu_wykorzystywanego_w_jednej_z_klas_dokumentow")+".");
            return false;
        }

        //jeśli jest katalogiem nadrzędnym nie można usunąć
        if( subDirs.size() > 0){
            // subDirs comes from the caller's getSubDirectories lookup of this directory's id.
            request.setAttribute("message", MessageHelper.getMessage("Nie_mozna_usunac_katalogu_bedacego_katalogiem_nadrzednym_innego_katalogu")+".");
            return false;
        }
        
        request.setAttribute("messageType", "success");
        return true;
    }
}
