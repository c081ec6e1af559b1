/* Stand-in for the host platform: template enum. */
package com.elvevik.api.template;

public enum FieldType { TEXT, INTEGER, PASSWORD, TEXT_AREA, ENUM }
