package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * The favourites each user can add (their rights checks are costly), by user name.
 */
@Component
public class FavouritesDefinitionCache {

	private final Map<String, List<Definition>> definitions = new ConcurrentHashMap<>();

	List<Definition> get(String userName, Function<String, List<Definition>> loader) {
		return definitions.computeIfAbsent(userName, loader);
	}

	public void invalidateAll() {
		definitions.clear();
	}
}
