/*
 * Stand-in for the host platform: loads the plug-in jar through pf4j, gives it the host's beans and runs the
 * shell server (Maverick) and the web server (Tomcat) on 127.0.0.1, with users from host.properties.
 */
package com.elvevik.host;

import com.elvevik.api.app.App;
import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.User;
import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.plugins.sshd.ConsoleHelper;
import com.elvevik.plugins.sshd.PluginCommandFactory;
import com.elvevik.plugins.sshd.SSHDService;
import com.elvevik.plugins.term.TerminalConnectionServiceImpl;
import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.files.direct.NioFileFactory.NioFileFactoryBuilder;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.SshServer;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.vsession.CommandFactory;
import com.sshtools.server.vsession.ShellCommandFactory;
import com.sshtools.server.vsession.VirtualChannelFactory;
import com.sshtools.server.vsession.VirtualShellNG;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.catalina.startup.Tomcat;
import org.pf4j.DefaultPluginManager;
import org.pf4j.ExtensionFactory;
import org.pf4j.PluginManager;
import org.springframework.context.support.GenericApplicationContext;

public class Host {

	private final SshServer sshd;
	private final Tomcat tomcat;
	private final PluginManager plugins;

	public Host(Properties settings) throws Exception {
		for (var role : list(settings, "roles")) {
			User.ROLES.put(role, list(settings, "role." + role));
		}
		for (var name : list(settings, "users")) {
			User.USERS.put(name, new User(name, settings.getProperty("user." + name + ".password"),
					settings.getProperty("user." + name + ".email"), list(settings, "user." + name + ".roles")));
		}
		sshd = new SshServer("127.0.0.1", Integer.parseInt(settings.getProperty("ssh.port")));

		var beans = new GenericApplicationContext();
		plugins = new DefaultPluginManager() {
			@Override
			protected ExtensionFactory createExtensionFactory() {
				// an extension is its plug-in's bean where it is one, else a new object with its @Autowired fields
				return new ExtensionFactory() {
					@Override
					public <T> T create(Class<T> type) {
						var context = ((AbstractSpringPlugin) whichPlugin(type).getPlugin()).getApplicationContext();
						var names = context.getBeanNamesForType(type);
						return names.length > 0 ? context.getBean(names[0], type)
								: context.getAutowireCapableBeanFactory().createBean(type);
					}
				};
			}
		};
		var factory = beans.getBeanFactory();
		factory.registerSingleton("app", new App());
		factory.registerSingleton("encryptionService", new EncryptionService());
		factory.registerSingleton("objectService", new ObjectService());
		factory.registerSingleton("objectDatabase", new AssignableObjectDatabase<>());
		factory.registerSingleton("sshdService", new SSHDService(sshd));
		factory.registerSingleton("consoleHelper", new ConsoleHelper());
		factory.registerSingleton("featureEnablementService", new FeatureEnablementService(list(settings, "features")));
		factory.registerSingleton("terminalConnectionService", new TerminalConnectionServiceImpl());
		factory.registerSingleton("pluginManager", plugins);
		beans.refresh();
		App.CONTEXTS.add(beans);
		AbstractSpringPlugin.hostContext = beans;

		plugins.loadPlugin(Path.of(settings.getProperty("plugin")));
		plugins.startPlugins();

		sshd.addHostKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
		sshd.addAuthenticator(new PasswordAuthenticationProvider() {
			@Override
			public boolean verifyPassword(SshConnection con, String username, String password) {
				return User.signIn(username, password) != null;
			}

			@Override
			public boolean changePassword(SshConnection con, String username, String oldpassword, String newpassword) {
				return false;
			}
		});
		sshd.setFileFactory(con -> NioFileFactoryBuilder.create().withCurrentDirectoryAsHome().withoutSandbox().build());
		sshd.setChannelFactory(new VirtualChannelFactory() {
			@Override
			protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con) throws PermissionDeniedException {
				// the shell offers every plug-in's commands, built for the user signed in
				User.setCurrent(User.USERS.get(con.getUsername()));
				try {
					var factories = new ArrayList<CommandFactory<?>>();
					for (var extension : plugins.getExtensions(PluginCommandFactory.class)) {
						factories.add(extension.buildFactory());
					}
					return new VirtualShellNG(con, new ShellCommandFactory(factories.toArray(new CommandFactory[0]))) {
						final CountDownLatch closed = new CountDownLatch(1);

						// With synergy-common 3.1.4 under server 3.1.1 the terminal gets each key from the shell's
						// data listener and again from this stream, so the stream gives nothing until the close.
						@Override
						public InputStream getInputStream() {
							return new InputStream() {
								@Override
								public int read() {
									try {
										closed.await();
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
									}
									return -1;
								}
							};
						}

						@Override
						protected void onChannelClosed() {
							super.onChannelClosed();
							closed.countDown();
						}
					};
				} catch (AccessDeniedException e) {
					throw new PermissionDeniedException(e.getMessage());
				} finally {
					User.setCurrent(null);
				}
			}
		});
		sshd.start();
		tomcat = HostWeb.start(Integer.parseInt(settings.getProperty("http.port")), beans, plugins);
	}

	private static Set<String> list(Properties settings, String key) {
		return Arrays.stream(settings.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.toSet());
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		sshd.stop();
		plugins.stopPlugins();
		App.CONTEXTS.clear();
		User.USERS.clear();
		User.ROLES.clear();
	}

	public static void main(String[] args) throws Exception {
		var settings = new Properties();
		try (var in = new FileInputStream(args.length > 0 ? args[0] : "stubs/host.properties")) {
			settings.load(in);
		}
		new Host(settings);
		System.out.printf("Host stand-in: ssh on 127.0.0.1:%s, web on http://127.0.0.1:%s/app/ui/search/sshDevices%n",
				settings.getProperty("ssh.port"), settings.getProperty("http.port"));
	}
}
