/*
 * Adds an archive storage device for a system administrator. It reads the name, path and size from
 * request parameters, validates them, creates the device through the archive storage service, and
 * then lists all devices for the devices view. Users without the FULL admin right are sent to the
 * welcome forward with nothing changed. Success and errors are reported through request
 * attributes, not through different forwards.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddDeviceAction extends Action {

    private static Logger log = Logger.getLogger(AddDeviceAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession(false);
        String userName = (String) session.getAttribute("username");
        // Only the FULL right allows adding; anything weaker leaves through the welcome forward
        // below.
        int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
        if (rights == Authorization.FULL) {
            String deviceName = request.getParameter("deviceName");
            String devicePath = request.getParameter("devicePath");
            String deviceSize = request.getParameter("deviceSize");

            ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
            boolean success = validateForm(request, deviceName, devicePath, deviceSize, as);
            if (success) {
                Device device = new Device();
                device.setDeviceName(deviceName);
                device.setDevicePath(devicePath);
                // Parsing here needs no guard because validateForm already checked the size. A new
                // device starts with all its space free; for example, size 500 gives free space
                // 500.
                long size = new Long(deviceSize);
                device.setDeviceSize(size);
                device.setDeviceFreeSpace(size);
                try {
                    as.createDevice(device);
                    // The audit attributes are set only on success, using the id the device
                    // received from createDevice.
                    request.setAttribute("message", MessageHelper.getMessage("Urzadzenie_zostalo_pomyslnie_dodane") + ".");
                    request.setAttribute("auditSuccess", true);
                    request.setAttribute("auditExtraParam", "deviceId=" + device.getId());
                    request.setAttribute("continueAdd", request.getParameter("continueAdd"));
                } catch (DeviceNotExistOnDiskException e) {
                    log.error(e, e);
                    request.setAttribute("messageType", "error");
                    request.setAttribute("message", MessageHelper.getMessage("Brak_urzadzenia_pod_podana_sciezka") + ". " + MessageHelper.getMessage("Sprawdz_prosze_czy_podana_sciezka_istnieje_na_dysku") + ".");
                }
            }

            // The device list is loaded after both success and failure, so the view always has it.
            List<Device> devices = as.getAllDevices();
            request.setAttribute("alDevices", devices);
            return mapping.findForward("showNewDevices");
        } else {
            log.info("Nie można dodać urządzenia z powodu braku uprawnień");
            return mapping.findForward("welcome");
        }
    }

    /**
     * Sets messageType to error first, so every early return carries an error, and switches it to
     * success only when all checks pass. The checks run in order: non-blank name, no existing
     * device with that name, path present on this server's file system, size parses as a long. The
     * first failure sets its message and wins.
     */
    private boolean validateForm(HttpServletRequest request, String name, String path, String size, ArchiveStorageService as) {
        request.setAttribute("messageType", "error");
        if (StringUtils.isBlank(name)) {
            request.setAttribute("message", MessageHelper.getMessage("Prosze_podac_nazwe_urzadzenia") + ".");
            return false;
        }
        if (as.getDevice(name) != null) {
            request.setAttribute("message", MessageHelper.getMessage("Urzadzenie_o_podanej_nazwie_juz_istnieje") + ".");
            return false;
        }
        if (!new File(path).exists()) {
            request.setAttribute("message", MessageHelper.getMessage("Brak_urzadzenia_pod_podana_sciezka") + ". " + MessageHelper.getMessage("Sprawdz_prosze_czy_podana_sciezka_istnieje_na_dysku") + ".");
            return false;
        }
        try {
            // Parsed only to validate. A value such as 10.5, or an empty string, throws
            // NumberFormatException.
            new Long(size);
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
            request.setAttribute("message", MessageHelper.getMessage("Niepoprawna_wartosc_rozmiaru_urzadzenia") + ".");
            return false;
        }
        request.setAttribute("messageType", "success");
        return true;
    }
}
