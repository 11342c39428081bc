// Stand-in for the process engine's Place: the definitions machines are made from, by process name.
package com.tmall.pokemon.bulbasaur.core;

import com.tmall.pokemon.bulbasaur.core.model.Definition;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class Place {

	private final Map<String, Definition> definitions = new ConcurrentHashMap<>();

	public void putIn(Definition definition) {
		definitions.put(definition.getName(), definition);
	}

	public void delete(Definition definition) {
		definitions.remove(definition.getName(), definition);
	}

	public Definition getDefinition(String processName) {
		return definitions.get(processName);
	}
}
