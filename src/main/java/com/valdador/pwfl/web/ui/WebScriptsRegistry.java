/*
 * Builds the wro4j model by scanning the class path for scripts directly inside a
 * fragments/<folder>/ directory and grouping each script under its folder's name. All scripts are
 * sorted by file name before grouping, so each group holds its scripts in that order. An I/O error
 * is logged, and the model built up to that point is returned.
 */
package com.valdador.pwfl.web.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.factory.WroModelFactory;
import ro.isdc.wro.model.group.Group;
import ro.isdc.wro.model.resource.ResourceType;

/**
 * The groups that WebScriptsFilter serves: every script under a folder fragments/&lt;group&gt;/ on the class path,
 * in file-name order, merged into the group of that folder's name (/resources/fragments/&lt;group&gt;.js).
 */
@Component
public class WebScriptsRegistry implements WroModelFactory {

	private static final Logger log = LoggerFactory.getLogger(WebScriptsRegistry.class);

	/**
	 * classpath*: searches every class path root, including jars, and each single * matches one
	 * path level, so scripts in deeper subfolders are not picked up.
	 */
	private static final String FRAGMENTS_PATTERN = "classpath*:fragments/*/*.js";

	@Override
	public WroModel create() {
		WroModel model = new WroModel();
		try {
			Resource[] scripts = new PathMatchingResourcePatternResolver().getResources(FRAGMENTS_PATTERN);
			Arrays.sort(scripts, Comparator.comparing(Resource::getFilename));
			for (Resource script : scripts) {
				String url = script.getURL().toString();
				// Example: ".../fragments/grid/01-init.js" becomes ".../fragments/grid" here, and
				// the next line takes "grid" as the group name. A jar: URL splits the same way.
				String path = url.substring(0, url.lastIndexOf('/'));
				String groupName = path.substring(path.lastIndexOf('/') + 1);
				// The first script of a folder creates its group, and later scripts of that folder
				// find and reuse it.
				Group group = model.getGroups().stream().filter(g -> g.getName().equals(groupName)).findFirst()
						.orElseGet(() -> {
							Group newGroup = new Group(groupName);
							model.addGroup(newGroup);
							return newGroup;
						});
				// The full URL is kept as the resource URI, so a URL-based locator can read it
				// back.
				group.addResource(ro.isdc.wro.model.resource.Resource.create(url, ResourceType.JS));
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		return model;
	}

	@Override
	public void destroy() {
	}
}
