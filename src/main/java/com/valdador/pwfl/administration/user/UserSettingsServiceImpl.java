/*
 * Reads, writes and deletes per-user key/value settings stored through UserDataDao, using
 * UserService to resolve users before writes and SkinRegistry to resolve skins. Overloads taking a
 * UserSetting delegate to the string-name versions. Single-setting reads go through
 * applyDefaultIfNecessary, so template and page-size values come back usable even when nothing is
 * stored. Locale, page size and skin lookups build on getSetting.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.web.ui.SkinRegistry;
import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Implementacja serwisu do przechowywania ustawien uzytkownikow
 */
@Service("userSettingsService")
@Transactional
@Provides(UserSettingsService.class)
public class UserSettingsServiceImpl implements UserSettingsService {

	private UserDataDao dao;
	private UserService userService;
	private SkinRegistry skinRegistry;

	/**
	 * Collaborators arrive by setter injection, so they are null until Spring has wired the bean.
	 */
	@Autowired
	public void setDao(UserDataDao dao) {
		this.dao = dao;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Autowired
	public void setSkinRegistry(SkinRegistry skinRegistry) {
		this.skinRegistry = skinRegistry;
	}

	@Override
	public String getSetting(final String username, final UserSetting setting) {
		return getSetting(username, setting.getName());
	}

	public String getSetting(final String username, final String settingName) {
		Assert.hasText(settingName);
		Assert.hasText(username);

		UserData setting = dao.get(username, settingName);
		// A missing row gives null, which becomes the default skin key or "20" for those two
		// settings; any other setting returns null.
		return applyDefaultIfNecessary(settingName, (setting != null ? setting.getFieldValue() : null));
	}

	public Map<String, String> getSettings(String username) {
		Assert.hasText(username);
		List<UserData> settings = dao.get(username);
		Map<String, String> result = new HashMap<>();
		// Stored rows are copied unchanged. Then only template and page size are normalized, so
		// both entries appear even when the user has no rows; an empty store yields just those
		// two, holding the default skin key and "20".
		for (UserData ud : settings) {
			result.put(ud.getFieldName(), ud.getFieldValue());
		}
		result.put(UserSetting.TEMPlATE.getName(), applyDefaultIfNecessary(UserSetting.TEMPlATE.getName(), result.get(UserSetting.TEMPlATE.getName())));
		result.put(UserSetting.PAGE_SIZE.getName(), applyDefaultIfNecessary(UserSetting.PAGE_SIZE.getName(), result.get(UserSetting.PAGE_SIZE.getName())));
		return result;
	}

	private String applyDefaultIfNecessary(String settingName, String settingValue) {
		if (UserSetting.TEMPlATE.getName().equals(settingName)) {
			// Any value the registry cannot resolve, including null or a key of a removed skin,
			// falls back to the default skin's key.
			if (skinRegistry.getSkin(settingValue) == null) {
				return getDefaultSkin().getKey();
			}
		} else if (UserSetting.PAGE_SIZE.getName().equals(settingName)) {
			// Blank or the literal "default" become "20"; any other text, even non-numeric, is
			// returned unchanged.
			if (StringUtils.isBlank(settingValue) || "default".equals(settingValue)) {
				return "20";
			}
		}
		return settingValue;
	}

	public void setUserSetting(final String username, final UserSetting setting, final String value)
			throws UserNotFoundException {
		setUserSetting(username, setting.getName(), value);
	}

	public void setUserSetting(final String username, final String settingName, final String value)
			throws UserNotFoundException {
		Assert.hasText(username);
		// New UserData rows need the User entity, so the name is resolved first and an unknown
		// user aborts before anything is written.
		User user = userService.getUser(username);
		if (user == null) {
			throw new UserNotFoundException("User [" + username + "] not found");
		}
		setUserSetting(user, settingName, value);
	}

	public void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException {
		User user = userService.getUser(username);
		if (user == null) {
			throw new UserNotFoundException("User [" + username + "] not found");
		}
		// The user is looked up once, then each entry is upserted separately.
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			setUserSetting(user, setting.getKey(), setting.getValue());
		}
	}

	public void setUserSetting(final User user, final String settingName, final String value) {
		Assert.notNull(user);
		Assert.hasText(settingName);
		// Upsert: an existing row for this user and name is updated in place, otherwise a new row
		// is saved, so repeated calls do not add rows through this path.
		UserData setting = dao.get(user.getUserName(), settingName);
		if (setting != null) {
			setting.setFieldValue(value);
			dao.update(setting);
		} else {
			setting = new UserData(user, settingName, value);
			dao.save(setting);
		}
	}

	public void deleteUserSetting(final String username, final UserSetting setting) {
		deleteUserSetting(username, setting.getName());
	}

	public void deleteUserSetting(final String username, final String settingName) {
		Assert.hasText(username);
		Assert.hasText(settingName);

		UserData setting = dao.get(username, settingName);
		// Deleting a setting that was never stored does nothing.
		if (setting != null) {
			dao.delete(setting);
		}
	}

	@Override
	public void deleteUserSettings(String username) {
		Assert.hasText(username);
		dao.delete(username);
	}

	@Override
	public Locale getUserLocale(final String username) {
		String language = getSetting(username, UserSetting.LANGUAGE);
		// Null or "default" mean no user-specific locale, reported as null; "pl" yields new
		// Locale("pl").
		if ((language != null) && !language.equals("default")) {
			return new Locale(language);
		}
		return null;
	}

	@Override
	public int getUserPageSize(final String username) {
		String pageSize = getSetting(username, UserSetting.PAGE_SIZE);
		// getSetting already turns blank or "default" into "20", so this catch only handles other
		// non-numeric text such as "abc", which also ends in 20.
		try {
			return Integer.valueOf(pageSize);
		} catch (NumberFormatException e) {
		}
		return 20;
	}

	public Skin getSkinForUser(final String username) {
		// Blank names skip the lookup, whose hasText assertion would otherwise reject them.
		if (StringUtils.isBlank(username)) {
			return getDefaultSkin();
		}
		String template = getSetting(username, UserSetting.TEMPlATE);
		// Unknown values were already replaced by the default skin key, so this check covers a
		// registry that cannot resolve even that key.
		Skin skin = skinRegistry.getSkin(template);
		if (skin == null) {
			return getDefaultSkin();
		}
		return skin;
	}

	public Skin getDefaultSkin() {
		return skinRegistry.getDefaultSkin();
	}
}
