/* Stand-in for the host platform: template annotation read by the stand-in host web pages. */
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Validator {
	ValidationType type();
}
