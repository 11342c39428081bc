// Stand-in for the process engine's state: a name, its scripts and its paths.
package com.tmall.pokemon.bulbasaur.core.model;

import java.util.ArrayList;
import java.util.List;

public class StateLike {

	private final String name;
	private final List<String> scripts = new ArrayList<>();
	private final List<PathLike> path = new ArrayList<>();

	public StateLike(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getScripts() {
		return scripts;
	}

	public List<PathLike> getPath() {
		return path;
	}
}
