/* Stand-in for the host platform's sshd plug-in: prompts on the shell console. */
package com.elvevik.plugins.sshd;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ConsoleHelper {

	public String promptString(VirtualConsole console, String prompt) {
		return console.readLine(prompt);
	}

	public String promptPassword(VirtualConsole console, String prompt) {
		return console.readLine(prompt, '*');
	}

	/** A blank answer gives the default; the prompt repeats until the number lies in min..max. */
	public int promptInt(VirtualConsole console, String prompt, int defaultValue, int min, int max) {
		while (true) {
			var answer = console.readLine(prompt).trim();
			if (answer.isEmpty()) {
				return defaultValue;
			}
			try {
				var value = Integer.parseInt(answer);
				if (value >= min && value <= max) {
					return value;
				}
			} catch (NumberFormatException e) {
				// asked again below
			}
			console.println(String.format("Enter a number from %d to %d.", min, max));
		}
	}

	/** A blank answer gives the default, or asks again when required; the file must exist. */
	public AbstractFile promptFile(VirtualConsole console, String prompt, String defaultValue, AbstractFile cwd,
			boolean required, boolean directory) throws IOException, PermissionDeniedException {
		while (true) {
			var answer = StringUtils.defaultIfEmpty(console.readLine(prompt).trim(), defaultValue);
			if (answer == null && !required) {
				return null;
			}
			if (answer != null) {
				var file = cwd.resolveFile(answer);
				if (file.exists() && file.isDirectory() == directory) {
					return file;
				}
				console.println(String.format("%s is not a %s.", answer, directory ? "folder" : "file"));
			}
		}
	}

	public boolean promptYesNo(VirtualConsole console, String prompt) {
		while (true) {
			var answer = console.readLine(prompt + " ").trim().toLowerCase();
			if (answer.equals("yes") || answer.equals("y")) {
				return true;
			}
			if (answer.equals("no") || answer.equals("n")) {
				return false;
			}
		}
	}
}
