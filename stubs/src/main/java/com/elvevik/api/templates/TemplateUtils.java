/* Stand-in for the host platform: looks up object types by their @ObjectDefinition. */
package com.elvevik.api.templates;

import com.elvevik.api.app.App;
import com.elvevik.api.template.ObjectDefinition;

import java.util.Arrays;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class TemplateUtils {

	public static String lookupClassResourceKey(Class<?> type) {
		return type.getAnnotation(ObjectDefinition.class).resourceKey();
	}

	/** The plug-ins' object type whose resource key or alias is given, or null. */
	public static Class<?> lookupClass(String keyOrAlias) {
		for (var context : App.CONTEXTS) {
			var scanner = new ClassPathScanningCandidateComponentProvider(false) {
				@Override
				protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition definition) {
					return true;
				}
			};
			scanner.setResourceLoader(context);
			scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class));
			for (BeanDefinition definition : scanner.findCandidateComponents("com.elvevik.plugins")) {
				var type = ClassUtils.resolveClassName(definition.getBeanClassName(), context.getClassLoader());
				var def = type.getAnnotation(ObjectDefinition.class);
				if (def.resourceKey().equals(keyOrAlias) || Arrays.asList(def.aliases()).contains(keyOrAlias)) {
					return type;
				}
			}
		}
		return null;
	}
}
