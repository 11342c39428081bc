// Stand-in for the process engine's MachineFactory: a new Machine over the Definition in Place.
package com.tmall.pokemon.bulbasaur.core;

import com.tmall.pokemon.bulbasaur.core.model.Definition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MachineFactory {

	@Autowired
	private Place place;

	// the owner (the SDK hands in its callback) is not used by this stand-in
	public Machine newInstance(String processName, Object owner) {
		Definition definition = place.getDefinition(processName);
		if (definition == null) {
			throw new IllegalStateException("no definition in place: " + processName);
		}
		return new Machine(definition);
	}
}
