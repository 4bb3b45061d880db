package com.valdador.pwfl.userAppearanceSettings;

import com.talrarex.struts.form.UserViewConfForm;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.ui.SkinRegistry;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the appearance settings a user saves before any is stored: the page size is a positive number (or
 * "default"), the skin is a known one, and a global change names an existing group or user (blank: all users). A
 * setting that is not sent is not checked. A wrong value throws ServiceException with the reason.
 */
@Component
public class UserConfigureFormValidator {

	@Autowired
	private SkinRegistry skinRegistry;
	@Autowired
	private UserService userService;
	@Autowired
	private MessageHelperBean messageHelper;

	public void validateUserViewConfigureForm(UserViewConfForm form, boolean globalChange) {
		String pageSize = form.getPageSize();
		if (StringUtils.isNotBlank(pageSize) && !"default".equals(pageSize)
				&& !(StringUtils.isNumeric(pageSize) && Integer.parseInt(pageSize) > 0)) {
			throw new ServiceException(messageHelper.getMessage("Niepoprawna_liczba_elementow_na_stronie", pageSize));
		}
		String template = form.getTemplate();
		if (StringUtils.isNotBlank(template) && skinRegistry.getSkin(template) == null) {
			throw new ServiceException(messageHelper.getMessage("Skorka_nie_istnieje", template));
		}
		if (globalChange && StringUtils.isNotBlank(form.getResourceName())) {
			String resourceName = form.getResourceName();
			boolean exists = Boolean.valueOf(form.getIsGroup()) ? userService.getGroup(resourceName) != null
					: userService.getUser(resourceName) != null;
			if (!exists) {
				throw new ServiceException(messageHelper.getMessage("Uzytkownik_lub_grupa_nie_istnieje"));
			}
		}
	}
}
