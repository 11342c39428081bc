// Stand-in for the process engine's path: the state it leads to and its optional condition.
package com.tmall.pokemon.bulbasaur.core.model;

public class PathLike {

	private final String to;
	private final String expr;

	public PathLike(String to, String expr) {
		this.to = to;
		this.expr = expr;
	}

	public String getTo() {
		return to;
	}

	public String getExpr() {
		return expr;
	}
}
