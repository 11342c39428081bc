// Stand-in for the process engine's parser: turns a process document into a Definition.
package com.tmall.pokemon.bulbasaur.core;

import com.tmall.pokemon.bulbasaur.core.model.BizInfo;
import com.tmall.pokemon.bulbasaur.core.model.Definition;
import com.tmall.pokemon.bulbasaur.core.model.PathLike;
import com.tmall.pokemon.bulbasaur.core.model.StateLike;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component
public class Parser {

	// version and the flag are not used by this stand-in
	public Definition parser0(String processName, int version, Document document, boolean flag) {
		Definition definition = new Definition(processName, document.asXML());
		for (Element element : document.getRootElement().elements()) {
			if ("bizInfo".equals(element.getName())) {
				element.elements("info").forEach(definition.getExtNode(BizInfo.class)::add);
				continue;
			}
			StateLike state = new StateLike(element.attributeValue("name"));
			for (Element group : element.elements()) {
				for (Element item : group.elements()) {
					if ("path".equals(item.getName())) {
						state.getPath().add(new PathLike(item.attributeValue("to"), item.attributeValue("expr")));
					} else {
						state.getScripts().add(item.getText());
					}
				}
			}
			definition.addState(state, "start".equals(element.getName()));
		}
		return definition;
	}
}
