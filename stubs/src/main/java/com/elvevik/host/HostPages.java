/*
 * Stand-in for the host platform's pages: the object table with the menu, the create and update form, the
 * plug-ins' AuthenticatedPage pages and a plain terminal page that holds a session open.
 */
package com.elvevik.host;

import com.elvevik.api.app.App;
import com.elvevik.api.app.I18N;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.permissions.User;
import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.templates.TemplateUtils;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.TableRedirect;
import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.plugins.term.TerminalConnectionServiceImpl;
import com.sshtools.common.ssh.SshException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.pf4j.PluginManager;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@ResponseBody
public class HostPages {

	@Autowired
	private PluginManager plugins;

	@Autowired
	private EncryptionService encryptionService;

	@Autowired
	private TerminalConnectionServiceImpl terminals;

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><title>" + Entities.escape(title) + "</title></head><body>" + body + "</body></html>";
	}

	@GetMapping(path = "/app/ui/search/{key}", produces = "text/html")
	public String table(@PathVariable String key) {
		var type = TemplateUtils.lookupClass(key);
		var view = AnnotatedElementUtils.findMergedAnnotation(type, TableView.class);
		var action = AnnotatedElementUtils.findMergedAnnotation(type, TableAction.class);
		var body = new Element("body");
		var menu = body.appendElement("nav");
		for (var entry : plugins.getExtensions(ApplicationMenu.class)) {
			if (entry.isVisible() && entry.getPermissions().stream().anyMatch(User.current()::hasPermission)) {
				menu.appendElement("a").attr("href", entry.getPath()).text(I18N.getResource(entry.getBundle(), entry.getI18n()));
			}
		}
		var table = body.appendElement("table");
		var header = table.appendElement("tr");
		Arrays.stream(view.defaultColumns()).forEach(c -> header.appendElement("th").text(c));
		for (Object object : service(type).allObjects()) {
			var row = table.appendElement("tr");
			for (var column : view.defaultColumns()) {
				var cell = row.appendElement("td");
				var dynamic = Arrays.stream(view.otherColumns()).filter(d -> d.resourceKey().equals(column)).findFirst();
				if (dynamic.isPresent()) {
					cell.appendChild(((DynamicColumnService) App.bean(dynamic.get().service()))
							.renderColumn(column, (AbstractObject) object, new ObjectTemplate(object.getClass())));
				} else {
					cell.text(String.valueOf(new BeanWrapperImpl(object).getPropertyValue(column)));
				}
			}
			row.appendElement("td").appendElement("a").attr("target", "_blank")
					.attr("href", action.url().replace("{uuid}", ((AbstractObject) object).getUuid()))
					.text(I18N.getResource(action.bundle(), action.resourceKey()));
		}
		body.appendElement("a").attr("href", "/app/ui/create/sshClientDevices").text("Create");
		return page(key, body.html());
	}

	@GetMapping(path = { "/app/ui/create/{key}", "/app/ui/update/{key}/{uuid}" }, produces = "text/html")
	public String form(@PathVariable String key, @PathVariable(required = false) String uuid) {
		var type = TemplateUtils.lookupClass(key);
		var object = uuid == null ? null : new BeanWrapperImpl((Object) service(type).getObjectByUUID(uuid));
		var form = new Element("form").attr("method", "post");
		for (var field : fields(type)) {
			var annotation = field.getAnnotation(ObjectField.class);
			var value = object == null ? annotation.defaultValue() : object.getPropertyValue(field.getName());
			if (value instanceof Collection<?> lines) {
				value = String.join("\n", lines.stream().map(String::valueOf).toList());
			}
			var text = value == null ? "" : value.toString();
			form.appendElement("label").text(field.getName());
			if (annotation.type() == FieldType.TEXT_AREA || Collection.class.isAssignableFrom(field.getType())) {
				form.appendElement("textarea").attr("name", field.getName()).text(text);
			} else if (annotation.type() == FieldType.PASSWORD) {
				form.appendElement("input").attr("type", "password").attr("name", field.getName());
			} else {
				form.appendElement("input").attr("name", field.getName()).val(text);
			}
		}
		form.appendElement("button").attr("type", "submit").text("Save");
		return page(key, form.outerHtml());
	}

	/** Saves through the object's service; blank secrets leave the stored ones as they are. */
	@PostMapping({ "/app/ui/create/{key}", "/app/ui/update/{key}/{uuid}" })
	public String save(@PathVariable String key, @PathVariable(required = false) String uuid,
			@RequestParam Map<String, String> params) throws ReflectiveOperationException {
		var type = TemplateUtils.lookupClass(key);
		Object object = uuid == null ? type.getConstructor().newInstance() : service(type).getObjectByUUID(uuid);
		var wrapper = new BeanWrapperImpl(object);
		wrapper.setConversionService(new DefaultConversionService());
		for (var field : fields(type)) {
			var annotation = field.getAnnotation(ObjectField.class);
			Object value = params.get(field.getName());
			if (value == null || annotation.type() == FieldType.PASSWORD && value.toString().isEmpty()) {
				continue;
			}
			if (Arrays.asList(annotation.options()).contains(FieldOptions.MANUAL_ENCRYPTION)) {
				value = encryptionService.encrypt(value.toString());
			} else if (Collection.class.isAssignableFrom(field.getType())) {
				value = new ArrayList<>(value.toString().lines().map(String::trim).filter(l -> !l.isEmpty()).toList());
			}
			wrapper.setPropertyValue(field.getName(), value);
		}
		service(type).saveOrUpdate(object);
		throw new TableRedirect(key);
	}

	@GetMapping(path = "/app/ui/term/{id}", produces = "text/html")
	public String terminal(@PathVariable String id) throws IOException, SshException {
		var factory = terminals.open(id);
		return page("Terminal", "<p id=\"connection\">Session open: " + Entities.escape(factory.getConnectionInfo()) + "</p>");
	}

	@GetMapping(path = "/app/logout", produces = "text/html")
	public String logout(HttpServletRequest request) {
		request.getSession().invalidate();
		return page("Signed out", "<p>Signed out</p>");
	}

	/** An AuthenticatedPage at /app/ui/<@RequestPage path>, a {uuid} part set on the page's property. */
	@GetMapping(path = "/app/ui/**", produces = "text/html")
	public String page(HttpServletRequest request) throws IOException {
		var path = request.getRequestURI().substring("/app/ui/".length());
		var matcher = new AntPathMatcher();
		for (var page : plugins.getExtensions(AuthenticatedPage.class)) {
			for (var pattern : page.getClass().getAnnotation(RequestPage.class).path()) {
				if (matcher.match(pattern, path)) {
					new BeanWrapperImpl(page).setPropertyValues(matcher.extractUriTemplateVariables(pattern, path));
					try (var html = page.getClass().getResourceAsStream(page.getUri() + ".html")) {
						var document = Jsoup.parse(html, "UTF-8", "");
						page.render(document);
						return document.outerHtml();
					}
				}
			}
		}
		throw new IOException("No page " + path);
	}

	@SuppressWarnings("unchecked")
	private static UUIDObjectService<Object> service(Class<?> type) {
		return (UUIDObjectService<Object>) App.bean(AnnotatedElementUtils.findMergedAnnotation(type, ObjectServiceBean.class).bean());
	}

	private static List<Field> fields(Class<?> type) {
		var fields = new ArrayList<Field>();
		for (var c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(0, Arrays.stream(c.getDeclaredFields()).filter(f -> f.isAnnotationPresent(ObjectField.class)).toList());
		}
		return fields;
	}
}
