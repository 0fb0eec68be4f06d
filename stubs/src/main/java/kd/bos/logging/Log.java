// Stand-in for the host platform's logger: writes each line to stderr.
package kd.bos.logging;

import java.util.Arrays;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + " " + message);
	}

	public void error(String message, Object... args) {
		System.err.println("ERROR " + name + " " + message + (args.length == 0 ? "" : " " + Arrays.toString(args)));
	}
}
