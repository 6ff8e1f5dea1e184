/*
 * Base Guice module that builds the set of Soy functions. Subclasses add their own through
 * bindFunctions, and when a properties file path is set the module also binds a file-backed
 * I18nResolver and the two getText functions.
 */
package com.atlassian.maven.plugins.soytohtml.core;

import com.atlassian.soy.impl.functions.GetTextAsHtmlFunction;
import com.atlassian.soy.impl.functions.GetTextFunction;
import com.atlassian.soy.spi.i18n.I18nResolver;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;

public abstract class SoyFunctionsModule extends AbstractModule {
	
	private String propertiesFileLocation;
	
	public SoyFunctionsModule(final String propertiesFileLocation){
		this.propertiesFileLocation = propertiesFileLocation;
	}

    @Override
    protected void configure() {
        Multibinder<SoyFunction> soyFunctionsSetBinder =
                Multibinder.newSetBinder(binder(), SoyFunction.class);
        bindFunctions(soyFunctionsSetBinder);
        // A null path binds no resolver, so the text functions that use it are left out as well.
        if (this.propertiesFileLocation != null){
        	bind(I18nResolver.class).toInstance(new I18nResolverImpl(this.propertiesFileLocation));
            soyFunctionsSetBinder.addBinding().to(GetTextFunction.class);
            soyFunctionsSetBinder.addBinding().to(GetTextAsHtmlFunction.class);
        }
    }

    protected abstract void bindFunctions(Multibinder<SoyFunction> binder);
}
