/* Stand-in for the host platform's sshd plug-in: drives "<command> <object> <name>..." through the hooks. */
package com.elvevik.plugins.sshd.commands;

import com.elvevik.api.repository.TaggedAssignableUUIDEntity;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jline.reader.Candidate;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

public abstract class AbstractAssignmentCommand<T extends TaggedAssignableUUIDEntity> extends AbstractTenantAwareCommand {

	protected AbstractAssignmentCommand(String name, String subsystem, String signature, String description) {
		super(name, subsystem, signature, description);
	}

	protected abstract T loadObject(String name) throws UsageException;

	protected abstract void saveObject(T object);

	protected abstract void loadCandidates(List<Candidate> candidates);

	/** The object's assignments that the command adds to. */
	abstract Set<String> assignments(T object);

	/** The names that may be assigned. */
	abstract Collection<String> names();

	@Override
	protected void doRun(String[] args, VirtualConsole console) throws UsageException {
		if (args.length < 3) {
			throw new UsageException(getUsage());
		}
		var object = loadObject(args[1]);
		for (int i = 2; i < args.length; i++) {
			if (!names().contains(args[i])) {
				throw new UsageException(String.format("%s is not known", args[i]));
			}
			assignments(object).add(args[i]);
		}
		saveObject(object);
		console.println(String.format("Assigned %s to %s", args[1], String.join(", ", List.of(args).subList(2, args.length))));
	}

	@Override
	public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
		if (line.wordIndex() == 1) {
			loadCandidates(candidates);
		} else if (line.wordIndex() > 1) {
			names().forEach(n -> candidates.add(new Candidate(n)));
		}
	}
}
