package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Settings of a user (skin, page size, language, default view ...), stored by name.
 */
public interface UserSettingsService {

	/**
	 * The known settings; getName() (and toString()) is the stored name.
	 */
	enum UserSetting {
		LANGUAGE("language"),
		PAGE_SIZE("pageSize"),
		NOTIFICATIONS("notifications"),
		EMAILS("emails"),
		VIEW_AVATAR("viewAvatar"),
		TASK_AVATAR("taskAvatar"),
		TEMPlATE("template"),
		COMPACT_TEMPlATE("compactTemplate"),
		DEFAULT_VIEW("defaultView");

		private final String name;

		UserSetting(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	String getSetting(String username, UserSetting setting);

	String getSetting(String username, String settingName);

	// All stored settings; the skin and the page size always, with their defaults
	Map<String, String> getSettings(String username);

	void setUserSetting(String username, UserSetting setting, String value) throws UserNotFoundException;

	void setUserSetting(String username, String settingName, String value) throws UserNotFoundException;

	void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException;

	void setUserSetting(User user, String settingName, String value);

	// Declared here, so the transaction is set here too: the implementation's class-level one does not reach it
	@Transactional
	default void setUserSetting(User user, Map<String, String> settings) {
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			setUserSetting(user, setting.getKey(), setting.getValue());
		}
	}

	void deleteUserSetting(String username, UserSetting setting);

	void deleteUserSetting(String username, String settingName);

	void deleteUserSettings(String username);

	// The chosen language, or null when none (or "default") is set
	Locale getUserLocale(String username);

	int getUserPageSize(String username);

	Skin getSkinForUser(String username);

	Skin getDefaultSkin();

	/**
	 * The main views the user may choose as default view (keys as read by ShowUserDefaultViewAction); the
	 * administration only for administrators.
	 */
	default List<UserViewDataDto> getDefaultUserViews(String username) {
		List<UserViewDataDto> views = new ArrayList<>();
		if (Authorization.checkIsUserAdmin(username)) {
			views.add(new UserViewDataDto("admin", "main", MessageHelper.getMessage("Administracja")));
		}
		views.add(new UserViewDataDto("task", "main", MessageHelper.getMessage("Skrzynka_zadan")));
		views.add(new UserViewDataDto("createprocess", "main", MessageHelper.getMessage("Nowy_proces")));
		views.add(new UserViewDataDto("operationPanel", "main", MessageHelper.getMessage("Panel_uzytkownika")));
		views.add(new UserViewDataDto("archive", "main", MessageHelper.getMessage("Archiwum_dokumentow")));
		views.add(new UserViewDataDto("docclasses", "main", MessageHelper.getMessage("Klasy_dokumentow")));
		views.add(new UserViewDataDto("links", "main", MessageHelper.getMessage("Zestawy_dokumentow")));
		views.add(new UserViewDataDto("calendar", "main", MessageHelper.getMessage("Moj_kalendarz")));
		views.add(new UserViewDataDto("searchprocess", "main", MessageHelper.getMessage("Znajdz_proces")));
		views.add(new UserViewDataDto("stats", "main", MessageHelper.getMessage("Statystyki")));
		return views;
	}
}
