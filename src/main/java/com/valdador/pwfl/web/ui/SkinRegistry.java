package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * All skins (Skin beans) by key. The default skin is "pwfl-blue", or the first skin when that one is missing.
 */
@Component
public class SkinRegistry {

	static final String DEFAULT_SKIN_KEY = "pwfl-blue";

	private final Map<String, Skin> skins = new LinkedHashMap<>();

	@Autowired(required = false)
	public void setSkins(List<Skin> skins) {
		this.skins.clear();
		for (Skin skin : skins) {
			this.skins.put(skin.getKey(), skin);
		}
	}

	// The skin of that key, or null for an unknown key or null
	public Skin getSkin(String key) {
		return key == null ? null : skins.get(key);
	}

	public Skin getDefaultSkin() {
		Skin skin = skins.get(DEFAULT_SKIN_KEY);
		if (skin == null && !skins.isEmpty()) {
			skin = skins.values().iterator().next();
		}
		return skin;
	}
}
