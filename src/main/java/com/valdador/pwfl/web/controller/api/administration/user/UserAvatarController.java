/*
 * Serves HTTP endpoints under users/avatar for reading, uploading with a crop rectangle and
 * resetting user avatar images and their background colors, passing all storage work to the avatar
 * service. Reads of the image and the info endpoint take an explicit user name. Upload, delete and
 * color changes act on the user taken from the current user context. The info endpoint combines
 * the cached user's full name with the service's avatar flag and color code.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.administration.user.UserAvatarInfoDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("users/avatar")
public class UserAvatarController {

    private static final Logger log = LoggerFactory.getLogger(UserAvatarController.class);

    @Autowired
    private UserAvatarService userAvatarService;

    @Autowired
    private UserInfoCache userInfoCache;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Returns raw image bytes for the named user; when the service returns an empty Optional, the
     * shared default avatar bytes are sent instead.
     */
    @RequestMapping
    public @ResponseBody byte[] getAvatar(@RequestParam("userName") String userName,
                            @RequestParam("miniAvatar") boolean miniAvatar,
                            @RequestParam(required = false) Integer maxAge,
                            HttpServletResponse response) {
        // The Cache-Control header is set only when the caller supplies maxAge; for example
        // maxAge=3600 yields "max-age=3600".
        if (maxAge != null) {
            response.setHeader("Cache-Control","max-age="+maxAge);
        }
        Optional<byte[]> avatar = userAvatarService.getUserAvatar(userName, miniAvatar);
        return avatar.orElseGet(() -> UserAvatarProperties.DEFAULT_AVATAR);
    }

    /**
     * Accepts an image plus a crop region and returns the processed avatar bytes with 200, or a
     * localized message with 400 or 500.
     */
    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<?> handleAvatarUpload(@RequestParam("file") MultipartFile file ,
                                    @RequestParam("x") Integer x,
                                    @RequestParam("y") Integer y,
                                    @RequestParam("w") Integer width,
                                    @RequestParam("h") Integer height) {
        // 5 MB limit
        if (file.getSize() > 5242880L) {
            // 5242880 bytes is 5 × 1024 × 1024, which matches the 5 appended to the message.
            return new ResponseEntity<>(messageHelper.getMessage("Maksymalny_rozmiar_pliku_MB")+": 5", HttpStatus.BAD_REQUEST);
        }
        // The content type is looked up from the original file name through the shared map, not
        // read from the file bytes.
        String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file.getOriginalFilename());
        if (!mimeType.startsWith("image/")) {
            return new ResponseEntity<>(messageHelper.getMessage("Nieoprawny_typ_pliku"), HttpStatus.BAD_REQUEST);
        }
        // An empty upload, or a save that returns an empty Optional, falls through to the final
        // "no file" 400 response.
        if (!file.isEmpty()) {
            // x and y give the top-left corner of the crop area, and w and h give its size.
            Rectangle rect = new Rectangle(new Point(x, y));
            rect.width = width;
            rect.height = height;
            try {
                Optional<byte[]> avatar = userAvatarService.saveUserAvatar(
                        UserContext.current().getUser().getUserName(),
                        file.getBytes(),
                        rect);
                if (avatar.isPresent()) {
                    return new ResponseEntity<>(avatar.get(), HttpStatus.OK);
                }
            } catch (ContextNotActiveException | IOException e) {
                // Only the exception message is logged, without the stack trace, before the 500
                // response is returned.
                log.error("Cannot save avatar: " + e.getMessage());
                return new ResponseEntity<>(messageHelper.getMessage("Blad_zapisu_awatara"), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        return new ResponseEntity<>(messageHelper.getMessage("Nie_wybrano_pliku"), HttpStatus.BAD_REQUEST);
    }

    @RequestMapping(method = RequestMethod.DELETE)
    public @ResponseBody RestResult deleteAvatar() {
        // The avatar being reset is always the current user's own, and success is reported once
        // the service call returns.
        String userName = UserContext.current().getUser().getUserName();
        userAvatarService.resetAvatar(userName);
        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.POST, value = "backgroundColor")
    public @ResponseBody RestResult changeBackgroundColor(@RequestParam String backgroundColor) {
        String userName = UserContext.current().getUser().getUserName();
        // The submitted code is converted with DivanteColor.fromCode before it is passed to the
        // service.
        userAvatarService.changeBackgroundColor(userName, DivanteColor.fromCode(backgroundColor));
        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.GET, value = "backgroundColor")
    public @ResponseBody DivanteColor getCurrentUserBackgroundColor() {
        // The whole color object is returned here, while the info endpoint sends only its code.
        return userAvatarService.getUserBackgroundColor(UserContext.current().getUser().getUserName());
    }
    
    @RequestMapping(method = RequestMethod.GET, value = "info")
    public @ResponseBody UserAvatarInfoDto getUserAvatarInfo(@RequestParam String userName) {
    	// The full name comes from the user info cache, while avatar presence and color come from
    	// the avatar service.
    	UserInfo userInfo = userInfoCache.get(userName);
    	return UserAvatarInfoDto.builder()
    			.userName(userName)
    			.fullName(userInfo.getFullName())
    			.hasAvatar(userAvatarService.hasAvatar(userName))
    			.backgroundColor(userAvatarService.getUserBackgroundColor(userName).getCode())
    			.build();
    }
}
