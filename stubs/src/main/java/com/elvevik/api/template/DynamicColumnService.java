/* Stand-in for the host platform: a service that renders a table's dynamic columns. */
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

import org.jsoup.nodes.Element;

public interface DynamicColumnService {
	Element renderColumn(String column, AbstractObject obj, ObjectTemplate template);
}
