// Stand-in for the process engine's BizInfo: the info elements grouped by their key.
package com.tmall.pokemon.bulbasaur.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;

public class BizInfo {

	private final Map<String, List<BizInfoElement>> bizInfoList = new LinkedHashMap<>();

	public Map<String, List<BizInfoElement>> getBizInfoList() {
		return bizInfoList;
	}

	public void add(Element info) {
		bizInfoList.computeIfAbsent(info.attributeValue("key"), key -> new ArrayList<>()).add(new BizInfoElement(info));
	}

	public static class BizInfoElement {

		private final Element element;

		public BizInfoElement(Element element) {
			this.element = element;
		}

		public String getAttribute(String name) {
			return element.attributeValue(name);
		}
	}
}
