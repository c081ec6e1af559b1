/* Stand-in for the host platform: template enum. */
package com.elvevik.api.template;

public enum FieldOptions { MANUAL_ENCRYPTION }
