/*
 * Supplies the Soy functions for AUI templates: the map and list type-check functions, plus the
 * base module's text lookup functions when a properties file path is given.
 */
package com.atlassian.maven.plugins.soytohtml.core;

import com.atlassian.soy.impl.functions.IsListFunction;
import com.atlassian.soy.impl.functions.IsMapFunction;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;

public class AuiPluginModule extends SoyFunctionsModule {

	public AuiPluginModule(String propertiesFileLocation) {
		super(propertiesFileLocation);
	}

	@Override
	protected void bindFunctions(Multibinder<SoyFunction> binder) {
		binder.addBinding().to(IsMapFunction.class);
		binder.addBinding().to(IsListFunction.class);
	}
	

}
