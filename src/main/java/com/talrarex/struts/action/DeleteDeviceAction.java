/*
 * Deletes a storage device for a user with full system administration rights and redisplays the
 * device list. The device is loaded together with its directories, and deletion is refused with an
 * error message while any directory is on it. After the attempt, whether or not it succeeds, all
 * devices are reloaded into "alDevices" and the showNewDevices forward is returned. Users without
 * full rights are sent to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDeviceAction extends Action {
	
	public static Logger log = Logger.getLogger(DeleteDeviceAction.class);
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception 
	{
		log.info("******************************DeleteDeviceAction********************");
		
		HttpSession session=request.getSession( false );
        String userName = (String)session.getAttribute("username");
		 
        // The right path is system then admin; only the FULL level passes, so partial rights are
        // treated as none.
        int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(),
				userName, false, false);
		if( rights==Authorization.FULL )
		{
			String deviceId = request.getParameter("deviceId");			
		
			ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			// "directories" names the association loaded with the device, so that its directories
			// can be counted below.
			Device device = as.getDeviceById(new Long( deviceId ), "directories");
			
			// jeśli jakiś katalog jest założony na danym urządzeniu nie można go
	        // usunąć
	        if( device.getDirectories().size()>0 ){
                request.setAttribute("message", MessageHelper.getMessage(
                        "Nie_mozna_usunac_urzadzenia_na_ktorym_zalozone_sa_katalogi_systemu" ) );
                // On refusal no audit flag is set, so the audit stays unmarked as a success.
                request.setAttribute("messageType", "error");
            }
            else {
                try {
                    // The device is deleted by its name, not by the id taken from the request.
                    as.deleteDevice( device.getDeviceName() );

                    // auditSuccess is set only after a successful delete; a
                    // RemovingDeviceWithDirException is logged and leaves neither a message nor
                    // the flag.
                    request.setAttribute( "auditSuccess", true );
                    request.setAttribute("message", MessageHelper.getMessage("Urzadzenie_zostalo_pomyslnie_usuniete")+".");
                    request.setAttribute("messageType", "success");
                    
                } catch ( RemovingDeviceWithDirException e ) {
                    log.error(e, e);
                }

            }
			
	        // Reloaded after the attempt so the list reflects any deletion.
	        List<Device> devices = as.getAllDevices();
	        request.setAttribute("alDevices", devices);
			 			
			return mapping.findForward("showNewDevices");
		}
		else
		{	
			log.info("Nie mo\u017cna usun\u0105\u0107 urz\u0105dzenia z powodu braku uprawnie\u0144");
        	return mapping.findForward("welcome");        	
		}
		
	}
}
