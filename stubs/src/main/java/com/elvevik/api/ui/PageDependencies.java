/* Stand-in for the host platform: page annotation. */
package com.elvevik.api.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PageDependencies {
	String[] extensions();
}
