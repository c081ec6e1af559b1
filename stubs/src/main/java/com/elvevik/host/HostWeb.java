/*
 * Stand-in for the host platform's web part: Spring MVC in an embedded Tomcat on 127.0.0.1, HTTP Basic sign-in
 * against the stand-in's users, the plug-in's controllers, and redirects and error pages for their exceptions.
 */
package com.elvevik.host;

import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.User;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.jsoup.nodes.Entities;
import org.pf4j.PluginManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

class HostWeb {

	static Tomcat start(int port, ApplicationContext beans, PluginManager plugins) throws Exception {
		var web = new GenericWebApplicationContext();
		web.setParent(beans);
		AnnotationConfigUtils.registerAnnotationConfigProcessors(web);
		web.registerBean(HostPages.class);
		web.registerBean(HandlerExceptionResolver.class, () -> HostWeb::resolveException);
		for (var controller : plugins.getExtensions(AuthenticatedController.class)) {
			web.getBeanFactory().registerSingleton(controller.getClass().getName(), controller);
		}

		var tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("host-web").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		var context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(web));
		context.addServletMappingDecoded("/", "dispatcher");
		var filter = new FilterDef();
		filter.setFilterName("signIn");
		filter.setFilter((request, response, chain) -> {
			var http = (HttpServletRequest) request;
			var user = signIn(http.getHeader("Authorization"));
			if (user == null) {
				var denied = (HttpServletResponse) response;
				denied.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
				denied.sendError(401);
				return;
			}
			http.setAttribute(AuthenticatedController.USER_ATTRIBUTE, user);
			User.setCurrent(user);
			Request.set(http);
			try {
				chain.doFilter(request, response);
			} finally {
				User.setCurrent(null);
				Request.set(null);
			}
		});
		context.addFilterDef(filter);
		var map = new FilterMap();
		map.setFilterName("signIn");
		map.addURLPattern("/*");
		context.addFilterMap(map);
		tomcat.start();
		return tomcat;
	}

	private static User signIn(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		var pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 ? User.signIn(pair[0], pair[1]) : null;
	}

	/** A redirect goes to its page; any other failure shows its message. */
	private static ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
			Object handler, Exception e) {
		try {
			if (e instanceof UriRedirect redirect) {
				response.sendRedirect(redirect.getUri());
			} else {
				response.setStatus(400);
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(HostPages.page("Error", "<p class=\"error\">" + Entities.escape(String.valueOf(e.getMessage())) + "</p>"));
			}
		} catch (IOException io) {
			throw new IllegalStateException(io);
		}
		return new ModelAndView();
	}
}
