/* Stand-in for the host platform's term plug-in: keeps the connections that terminal pages open. */
package com.elvevik.plugins.term;

public interface TerminalConnectionService {
	String registerConnection(SshSessionFactory factory);
	void disconnect(String id);
}
