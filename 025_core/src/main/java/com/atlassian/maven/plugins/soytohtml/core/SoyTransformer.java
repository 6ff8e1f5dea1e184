/*
 * Compiles Soy template files and either renders one template to HTML or produces JavaScript
 * sources. The injector is built in the constructor from SoyModule and the caller's function
 * module, and it supplies the file set builder, so compilation sees the bound functions. Each call
 * rebuilds the file set from the files it is given.
 */
package com.atlassian.maven.plugins.soytohtml.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.SoyModule;
import com.google.template.soy.jssrc.SoyJsSrcOptions;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoyTransformer {

	private final Injector injector;

	private final SoyJsSrcOptions jsSrcOptions;

	public SoyTransformer(Module module) {
		injector = Guice.createInjector(new SoyModule(), module);

		jsSrcOptions = new SoyJsSrcOptions();
		jsSrcOptions.setShouldGenerateJsdoc(false);
	}

	private SoyFileSet createSoyFileSet(List<File> soyFiles) {

		SoyFileSet.Builder builder = injector.getInstance(SoyFileSet.Builder.class);
		for (File file : soyFiles) {
			builder.add(file);
		}

		return builder.build();
	}

	public String renderSoy(List<File> files, String templateId, Map<String, String> data) {
		// An empty injected-data map is passed alongside the template data.
		return createSoyFileSet(files).compileToTofu().newRenderer(templateId).setData(data).setIjData(new HashMap<String, String>()).render();
	}

	public List<String> renderJs(List<File> files) {
		return createSoyFileSet(files).compileToJsSrc(jsSrcOptions, null);
	}
}
