/* Stand-in for the host platform: marks an object type whose events get templates. */
package com.elvevik.api.events;

public @interface GenerateEventTemplates {
}
