// Replacement: builds the "InitializeConfig" action of name, type, value triples for the game.
package com.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects global variables as name, type, value triples. toArray() starts with
 * "InitializeConfig", the action Application.doAction reads; later triples win there.
 */
public class PackInitializeConfig {

	private final List<String> vars = new ArrayList<>();

	/** Adds "Agent" as a Number, only when the value is an integer. */
	public PackInitializeConfig setAgent(String agent) {
		addNumber("Agent", agent);
		return this;
	}

	/** Adds "Channel" as a Number, only when the value is an integer. */
	public PackInitializeConfig setChannel(String channel) {
		addNumber("Channel", channel);
		return this;
	}

	public void setExtractPlugin() {
		addGlobalVar("ExtractPlugin", "Boolean", "true");
	}

	public void AppWillCheckExit(boolean check) {
		addGlobalVar("AppWillCheckExit", "Boolean", String.valueOf(check));
	}

	public void addGlobalVar(String name, String type, String value) {
		vars.add(name);
		vars.add(type);
		vars.add(value);
	}

	/**
	 * Adds the complete triples of another toArray() (its leading "InitializeConfig" skipped) or
	 * of the split "globalvar" resource. Entries are trimmed; a short last group is dropped.
	 */
	public void addArgsFromArray(String[] args) {
		int i = args.length > 0 && "InitializeConfig".equals(args[0]) ? 1 : 0;
		for (; i + 2 < args.length; i += 3) {
			addGlobalVar(args[i].trim(), args[i + 1].trim(), args[i + 2].trim());
		}
	}

	public String[] toArray() {
		String[] out = new String[vars.size() + 1];
		out[0] = "InitializeConfig";
		for (int i = 0; i < vars.size(); i++) {
			out[i + 1] = vars.get(i);
		}
		return out;
	}

	private void addNumber(String name, String value) {
		try {
			addGlobalVar(name, "Number", String.valueOf(Integer.parseInt(value.trim())));
		} catch (RuntimeException e) {
			// not a number (or null): the variable is left out
		}
	}
}
