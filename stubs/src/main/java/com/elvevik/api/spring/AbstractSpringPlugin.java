/* Stand-in for the host platform: a plug-in whose start gives it a Spring context over its own package. */
package com.elvevik.api.spring;

import com.elvevik.api.app.App;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public abstract class AbstractSpringPlugin extends Plugin {

	/** The host's own context, the parent of every plug-in context. */
	public static ApplicationContext hostContext;

	private AnnotationConfigApplicationContext context;

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	@Override
	public void start() {
		context = new AnnotationConfigApplicationContext();
		context.setParent(hostContext);
		context.setClassLoader(getWrapper().getPluginClassLoader());
		context.scan(getClass().getPackageName());
		context.refresh();
		App.CONTEXTS.add(0, context);
	}

	@Override
	public void stop() {
		App.CONTEXTS.remove(context);
		context.close();
	}
}
