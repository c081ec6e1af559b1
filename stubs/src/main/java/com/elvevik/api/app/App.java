/* Stand-in for the host platform: finds beans in the host's and the started plug-ins' Spring contexts. */
package com.elvevik.api.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class App {

	/** Plug-in contexts first; each has the host's context as its parent. */
	public static final List<ApplicationContext> CONTEXTS = new CopyOnWriteArrayList<>();

	public <T> T getBean(Class<T> type) {
		return bean(type);
	}

	public static <T> T bean(Class<T> type) {
		for (var context : CONTEXTS) {
			try {
				return context.getBean(type);
			} catch (NoSuchBeanDefinitionException e) {
				// try the next context
			}
		}
		throw new NoSuchBeanDefinitionException(type);
	}
}
