// Stand-in for the process engine's Definition: states by name, the start state and bizInfo;
// toString is the process document, so it changes with the XML.
package com.tmall.pokemon.bulbasaur.core.model;

import java.util.HashMap;
import java.util.Map;

public class Definition {

	private final String name;
	private final String content;
	private final Map<String, StateLike> states = new HashMap<>();
	private final BizInfo bizInfo = new BizInfo();
	private StateLike start;

	public Definition(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void addState(StateLike state, boolean isStart) {
		states.put(state.getName(), state);
		if (isStart) {
			start = state;
		}
	}

	public StateLike getStart() {
		return start;
	}

	public StateLike getState(String stateName) {
		return states.get(stateName);
	}

	// only BizInfo is kept as an ext node here
	public <T> T getExtNode(Class<T> type) {
		return type.cast(bizInfo);
	}

	@Override
	public String toString() {
		return content;
	}
}
