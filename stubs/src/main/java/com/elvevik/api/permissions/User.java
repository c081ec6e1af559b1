/* Stand-in for the host platform: a user of the stand-in's plain sign-in, read from its settings. */
package com.elvevik.api.permissions;

import com.sshtools.server.vsession.VirtualConsole;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class User {

	public static final String ADMINISTRATOR = "Administrator";
	public static final Map<String, User> USERS = new ConcurrentHashMap<>();
	/** role name to its permissions */
	public static final Map<String, Set<String>> ROLES = new ConcurrentHashMap<>();
	static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

	private final String name;
	private final String password;
	private final String email;
	private final Set<String> roles;

	public User(String name, String password, String email, Set<String> roles) {
		this.name = name;
		this.password = password;
		this.email = email;
		this.roles = roles;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public static User signIn(String name, String password) {
		var user = USERS.get(name);
		return user != null && user.password.equals(password) ? user : null;
	}

	public boolean isAdministrator() {
		return roles.contains(ADMINISTRATOR);
	}

	public boolean hasPermission(String permission) {
		return isAdministrator() || roles.stream().anyMatch(r -> ROLES.getOrDefault(r, Set.of()).contains(permission));
	}

	public static void setCurrent(User user) {
		CURRENT.set(user);
	}

	/** The user of this web request, or else the user signed in to the shell that runs this thread. */
	public static User current() {
		var user = CURRENT.get();
		var console = VirtualConsole.getCurrentConsole();
		if (Objects.isNull(user) && Objects.nonNull(console)) {
			user = USERS.get(console.getConnection().getUsername());
		}
		return user;
	}
}
