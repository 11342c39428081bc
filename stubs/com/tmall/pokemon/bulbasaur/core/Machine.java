// Stand-in for the process engine's Machine: runs each state's scripts, then takes the first path whose expr is absent or true (MVEL).
package com.tmall.pokemon.bulbasaur.core;

import com.tmall.pokemon.bulbasaur.core.model.Definition;
import com.tmall.pokemon.bulbasaur.core.model.PathLike;
import com.tmall.pokemon.bulbasaur.core.model.StateLike;
import java.util.HashMap;
import java.util.Map;
import org.mvel2.MVEL;

public class Machine {

	private final Definition definition;
	private final Map<String, Object> context = new HashMap<>();
	private String currentStateName;
	private String lastStateName;

	public Machine(Definition definition) {
		this.definition = definition;
	}

	public Definition getDefinition() {
		return definition;
	}

	public void addContext(String key, Object value) {
		context.put(key, value);
	}

	public void run() {
		StateLike state = definition.getStart();
		while (state != null) {
			currentStateName = state.getName();
			state.getScripts().forEach(script -> MVEL.eval(script, context));
			StateLike next = null;
			for (PathLike path : state.getPath()) {
				if (path.getExpr() == null || MVEL.evalToBoolean(path.getExpr(), context)) {
					next = definition.getState(path.getTo());
					lastStateName = currentStateName;
					break;
				}
			}
			state = next;
		}
	}

	public String getCurrentStateName() {
		return currentStateName;
	}

	public String getLastStateName() {
		return lastStateName;
	}
}
