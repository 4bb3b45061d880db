/*
 * Serves merged, minified script groups for requests under /resources/fragments/ through wro4j.
 * The configuration turns off JMX and debug mode, and it skips empty groups and missing resources
 * instead of failing on them. Resources are located, cached and grouped by beans from the Spring
 * context, so that context must exist when the manager factory is built.
 */
package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.util.SpringContext;

import javax.servlet.annotation.WebFilter;

import javax.servlet.FilterConfig;

import ro.isdc.wro.config.jmx.WroConfiguration;
import ro.isdc.wro.http.WroFilter;
import ro.isdc.wro.manager.factory.BaseWroManagerFactory;
import ro.isdc.wro.manager.factory.WroManagerFactory;
import ro.isdc.wro.model.resource.locator.factory.SimpleUriLocatorFactory;
import ro.isdc.wro.model.resource.processor.factory.SimpleProcessorsFactory;
import ro.isdc.wro.model.resource.processor.impl.js.JSMinProcessor;
import ro.isdc.wro.model.resource.processor.impl.js.SemicolonAppenderPreProcessor;
import ro.isdc.wro.util.ObjectFactory;

@WebFilter("/resources/fragments/*")
public class WebScriptsFilter extends WroFilter {

    @Override
    protected ObjectFactory<WroConfiguration> newWroConfigurationFactory(final FilterConfig filterConfig) {
        return new ObjectFactory<WroConfiguration>() {
            @Override
            public WroConfiguration create() {
                final WroConfiguration config = new WroConfiguration();
                config.setJmxEnabled(false);
                config.setDebug(false);
                config.setIgnoreEmptyGroup(true);
                config.setIgnoreMissingResources(true);
                return config;
            }
        };
    }

    @Override
    protected WroManagerFactory newWroManagerFactory() {
        BaseWroManagerFactory factory = new BaseWroManagerFactory();
        SimpleProcessorsFactory processorsFactory = new SimpleProcessorsFactory();
        // Pre-processors run on each resource in the order they are added. TryCatchProcessor runs
        // first. Next a trailing semicolon is ensured, so concatenated files cannot run statements
        // together. Minification runs last.
        processorsFactory.addPreProcessor(new TryCatchProcessor());
        processorsFactory.addPreProcessor(new SemicolonAppenderPreProcessor());
        processorsFactory.addPreProcessor(new JSMinProcessor());

        factory.setProcessorsFactory(processorsFactory);
        // The cache strategy, the locator and the model all come from the Spring context rather
        // than from the filter configuration.
        factory.setCacheStrategy(SpringContext.getBean(WebScriptsCache.class));

        SimpleUriLocatorFactory locatorFactory = new SimpleUriLocatorFactory();
        locatorFactory.addLocator(SpringContext.getBean(UrlUriLocator.class));
        factory.setUriLocatorFactory(locatorFactory);

        factory.setModelFactory(SpringContext.getBean(WebScriptsRegistry.class));
        
        factory.setGroupExtractor(new DebugAwareGroupExtractor());

        return factory;
    }
}
