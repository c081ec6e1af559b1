/* Stand-in for the host platform: template annotation read by the stand-in host web pages. */
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableAction {
	enum Target { ROW }
	enum Window { BLANK }
	String bundle(); String resourceKey(); Target target(); Window window(); String url(); String icon() default "";
}
