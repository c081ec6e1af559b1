/*
 * Stores and looks up SSH device records, filtered by type resource key or by assignment to the
 * current user, and opens authenticated SSH client connections to them. saveOrUpdate persists a
 * device only after the connector bean named by the device has validated a connection to it.
 * createClient checks the presented host key against the device's accepted keys, then tries key
 * server, private key and password authentication in that order, returning on the first success.
 * At startup the service registers itself with the SSH client options evaluator, so ssh
 * destinations can be resolved by device name through a per-device resolver bean. Table cells for
 * device status and info are also rendered here.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.app.App;
import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.templates.TemplateUtils;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.devices.keuauth.KeyServerSignatureGenerator;
import com.elvevik.plugins.sshd.SSHDService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.client.ExternalKeyAuthenticator;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.server.vsession.VirtualConsole;
import com.sshtools.vsession.commands.ssh.SshClientArguments;
import com.sshtools.vsession.commands.ssh.SshClientOptionsEvaluator;
import com.sshtools.vsession.commands.ssh.SshOptionsResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHDeviceServiceImpl extends AbstractUUIDObjectServceImpl<SSHDevice> implements SSHDeviceService, SshOptionsResolver {

	static Logger log = LoggerFactory.getLogger(SSHDeviceServiceImpl.class);

	public static final String CURRENT_CLIENT_CONNECTION = "sshClient";
	public static final String CURRENT_CLIENT_FUTURE = "sshContext";
	/**
	 * Session attribute under which createClient keeps an unrecognised host key while the user is
	 * redirected to accept or reject it.
	 */
	public static final String VALIDATING_HOST_KEY = "toBeTrusted";
	
	@Autowired
	private AssignableObjectDatabase<SSHDevice> proxyDatabase;
	
	@Autowired
	private App applicationService; 
	
	@Autowired
	private EncryptionService encryptionService; 

	@Autowired
	private SSHDService sshdService; 
	
	@Autowired
	private ObjectService objectService; 
	
	/**
	 * Registration runs after injection, so resolveOptions and matchDestinations can already use
	 * the injected database when the evaluator calls them.
	 */
	@PostConstruct
	private void postConstruct() {
		
		/* Register ourselves as an options resolver */
		SshClientOptionsEvaluator.addResolver(this);
	}
	
	/**
	 * Validation comes before persistence, so a device that fails to connect is never saved;
	 * IOException and SshException are rethrown as ObjectException carrying only the message.
	 */
	@Override
	public String saveOrUpdate(SSHDevice proxy) {
		try {
			var connector = applicationService.getBean(proxy.getConnectorType());
			connector.validateConnection(proxy);
		} catch (IOException | SshException e) {
			throw new ObjectException(e.getMessage());
		}
		proxyDatabase.saveOrUpdate(proxy);
		return proxy.getUuid();
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends SSHDevice> T getDevice(String name, Class<T> clz) {
		// Both name and the resource key of clz must match, so a device with the same name but
		// another type yields no result; the cast is unchecked.
		return (T) proxyDatabase.getObject(SSHDevice.class, 
				SearchField.eq("name", name),
				SearchField.eq("resourceKey", TemplateUtils.lookupClassResourceKey(clz)));

	}

	@Override
	public <T extends SSHDevice> Stream<T> streamAllOfType(Class<T> clz) {
		// Sequential stream over the database results for the resource key of clz.
		return StreamSupport.stream(proxyDatabase.getObjects(
				clz,
				SearchField.eq("resourceKey", TemplateUtils.lookupClassResourceKey(clz))).spliterator(), 
					false);	
	}
	
	@Override
	public <T extends SSHDevice> long countTableOfType(Class<T> clz, SearchField... fields) {
		// The resource key filter is placed ahead of the caller's fields, e.g.
		// countTableOfType(X.class, f1) counts with [resourceKey = key of X, f1].
		return countTable(Stream.concat(
				
					Stream.of(SearchField.eq("resourceKey", TemplateUtils.lookupClassResourceKey(clz))), 
					Stream.of(fields)).toList()

				.toArray(new SearchField[0]));	
	}

	@Override
	public SSHDevice getDevice(String name) {
		// Matches on name alone, with no type filter, unlike the two-argument overload.
		return proxyDatabase.getObject(SSHDevice.class, SearchField.eq("name", name));
	}

	/**
	 * Only devices assigned to the current user are considered; an unknown destination returns
	 * false rather than failing, and a wrong stored passphrase becomes an IOException.
	 */
	@Override
	public boolean resolveOptions(String destination, SshClientArguments arguments, VirtualConsole console) throws IOException {
		try {
			if(log.isInfoEnabled()) {
				log.info("Looking for SSH device with destination {}", destination);
			}
			var proxy = proxyDatabase.getAssignedObject(SSHDevice.class, 
					getCurrentUser(), 
					SearchField.eq("name", destination));
			
			var resolver = applicationService.getBean(proxy.getResolverType());
			return resolver.resolveDeviceOptions(proxy, arguments, console);
		} catch(InvalidPassphraseException e) {
			throw new IOException("Incorrect passphrase stored on proxy for given private key");
		} catch(ObjectNotFoundException e) {
			return false;
		}
	}

	@Override
	public Collection<String> matchDestinations(String destination) {
		List<String> results = new ArrayList<>();
		for(var proxy : proxyDatabase.getAssignedObjects(
				SSHDevice.class, 
				getCurrentUser())) {
			// A blank destination lists every assigned device; otherwise the match is a
			// case-sensitive prefix, so "web" matches "web-01" but not "Web-01".
			if(StringUtils.isBlank(destination) || proxy.getName().startsWith(destination)) {
				results.add(proxy.getName());
			}
		}
		return results;
	}

	public void validateConnection(SSHDevice device) throws IOException, SshException {
		// Runs the full host key and authentication sequence, then drops the connection; any
		// failure reaches the caller as an exception.
		createClient(device, false).disconnect();
	}
	
	public SshClient createClient(SSHDevice sshDevice, boolean verifyHostKey) throws IOException, SshException {
		
		// A device that is not an SSHClientDevice fails here with ClassCastException before any
		// client is built.
		var device = (SSHClientDevice) sshDevice;
		SshClientContext c = new SshClientContext(
				sshdService.getEngine(), 
				device.getSecurityLevel());
		
		if(log.isInfoEnabled()) {
			log.info("Connecting to SSH server {}:{} with {} security", 
					device.getHostToConnect(), 
					device.getPortToConnect(), 
					device.getSecurityLevel().name());
			
		}
		
		SshClient ssh = SshClient.SshClientBuilder.create()
				.withTarget(device.getHostToConnect(),
						device.getPortToConnect())
				.withUsername(device.getUsername())
				.withSshContext(c)
				.build();

		try {
			SshPublicKey toBeTrustedKey = null;
			boolean trusted = false;
			// With no accepted keys, trusted stays false, so whatever key the server presents is
			// treated as untrusted.
			if(!device.getHostKeys().isEmpty()) {
				for(var trustedKey : device.getHostKeys()) {
					var k = SshKeyUtils.getPublicKey(trustedKey);
					if(k.equals(ssh.getHostKey())) {
						trusted = true;
						break;
					}
				}
			}
		
			if(!trusted) {
				toBeTrustedKey = ssh.getHostKey();
			}
		
			// Within a web request, the device is stashed and the presented key is kept in the
			// session. The connection is then closed, and a UriRedirect sends the user to the
			// accept-host page for this device's UUID, or without one for a new, stashed device.
			if(Objects.nonNull(toBeTrustedKey) && Request.isAvailable()) {

				objectService.stashObject(device);
				Request.get().getSession().setAttribute(VALIDATING_HOST_KEY, toBeTrustedKey);
				ssh.disconnect();
				throw new UriRedirect(Objects.isNull(device.getUuid()) ? "/app/ui/accept-host"
						: String.format("/app/ui/accept-host/%s", device.getUuid()));
			}
		
			// Outside a web request the user cannot be asked, so an unrecognised host key ends the
			// attempt with an IOException.
			if(Objects.nonNull(toBeTrustedKey)) {
				ssh.disconnect();
				throw new IOException(String.format("The host key presented by %s:%d is not one of the accepted host keys for device %s",
						device.getHostToConnect(),
						device.getPortToConnect(),
						device.getName()));
			}
		
			// Key server authentication needs both a URL on the device and an email for the
			// current user; it allows up to two minutes, and a failure falls through to the next
			// method.
			if(StringUtils.isNotBlank(device.getKeyserverURL())) {
				if(StringUtils.isNotBlank(getCurrentUser().getEmail())) {
					if(log.isInfoEnabled()) {
						log.info("Attempting key server authentication from {} and for device {} and user {}", 
								device.getKeyserverURL(), 
								device.getName(), 
								getCurrentUser().getEmail());
					}
					if(ssh.authenticate(
							new ExternalKeyAuthenticator(new KeyServerSignatureGenerator(
									device.getKeyserverURL(), getCurrentUser().getEmail())), 
							TimeUnit.MINUTES.toMillis(2))) {
						if(log.isInfoEnabled()) {
							log.info("Authenticated COMPLETE from {} for device {} and user {}", 
									device.getKeyserverURL(), 
									device.getName(), 
									getCurrentUser().getEmail());
						}
						return ssh;
					} else {
						log.info("Authenticated DID NOT COMPLETE from {} for device {} and user {}", 
								device.getKeyserverURL(), 
								device.getName(), 
								getCurrentUser().getEmail());
					}
				
				}
			}
		
			if(StringUtils.isNotBlank(device.getPrivateKey())) {
				try {
					if(log.isInfoEnabled()) {
						log.info("Attempting private key authentication for device {}", device.getName());
					}
					// The stored passphrase is decrypted before the key is parsed; an unreadable
					// key or wrong passphrase is logged and falls through to password
					// authentication.
					SshKeyPair pair = SshKeyUtils.getPrivateKey(
							device.getPrivateKey(), 
							encryptionService.decrypt(device.getPassphrase()));
					if(ssh.authenticate(new KeyPairAuthenticator(pair),30000L)) {
						if(log.isInfoEnabled()) {
							log.info("Private key authentication COMPLETED for device {}", device.getName());
						}
						return ssh;
					} else {
						if(log.isInfoEnabled()) {
							log.info("Private key authentication DID NOT COMPLETE for device {}", device.getName());
						}
					}
				} catch(IOException | InvalidPassphraseException e) {
					log.error("Unexpected public key authentiation failure for SSH device {}", device.getName());
				}
			}
		
			if(StringUtils.isNotBlank(device.getPassword())) {
				if(log.isInfoEnabled()) {
					log.info("Attempting password authentication for device {}", device.getName());
				}
				// The stored password is decrypted only at this point; the attempt is allowed 30
				// seconds.
				if(ssh.authenticate(
						PasswordAuthenticator.forPassword(encryptionService.decrypt(device.getPassword())),30000)) {
					if(log.isInfoEnabled()) {
						log.info("Password authentication COMPLETED for device {}", device.getName());
					}
					return ssh;
				}
			}
		
			if(log.isInfoEnabled()) {
				log.error("Authentication DID NOT COMPLETE. Device authentication details may need to be updated for {}",
					device.getName());
			}
		
			// Reached when every configured method was skipped or failed, so the connection is
			// closed instead of being returned unauthenticated.
			if(!ssh.isAuthenticated()) {
				ssh.disconnect();
				throw new IOException("Device connection could not be authenticated!");
			}
		
			return ssh;
		} catch(IOException | SshException | RuntimeException e) {
			ssh.disconnect();
			throw e;
		}
	}

	@Override
	public SshSessionFactory createConnector(SSHDevice device) {
		// Uses the static bean lookup rather than the injected App; the connector type stored on
		// the device selects the session factory.
		return App.bean(device.getConnectorType()).createSessionFactory(device);
	}
	
	@Override
	protected Class<SSHDevice> getResourceClass() {
		return SSHDevice.class;
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		
		// The device is reloaded by UUID for each cell; the icon is green when its connector
		// reports it active and red otherwise, followed by the localised device type name.
		if(column.equals("deviceStatus")) {
			var device = getObjectByUUID(obj.getUuid());

			var connector = applicationService.getBean(device.getConnectorType());
			
			var row = Html.div();
			if(connector.isActive(device)) {
				row.appendChild(Html.i("fa-solid", device.getDisplayIcon(), "text-success", "me-2"));
			} else {
				row.appendChild(Html.i("fa-solid", device.getDisplayIcon(), "text-danger", "me-2"));
			}
			row.appendChild(Html.i18n(rowTemplate.getBundle(), "deviceType.name"));
			return row;
		} if(column.equals("deviceInfo")) {
			var device = getObjectByUUID(obj.getUuid());
			return Html.span(StringUtils.defaultIfEmpty(device.getDeviceInfo(), "-"));
		} else {
			return Html.span("");
		}
	}

	@Override
	public Iterable<SSHDevice> getDevicesWithTag(String tag) {
		// Uses the inherited objectDatabase with no assignment filter, returning every device
		// whose tags include the given tag.
		return objectDatabase.list(SSHDevice.class, 
				SearchField.in("tags", tag));
	}
}
