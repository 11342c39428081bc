// Stand-in for ipu-common's Dom4jHelper: getAll() gives the root element's attributes under "<root>_attr".
package com.ai.ipu.common.xml;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

	private final Element root;

	public Dom4jHelper(String xml, String encoding) throws Exception {
		SAXReader reader = SAXReader.createDefault();
		reader.setEncoding(encoding);
		root = reader.read(new ByteArrayInputStream(xml.getBytes(encoding))).getRootElement();
	}

	public Map<String, ?> getAll() {
		Map<String, Object> attributes = new HashMap<>();
		root.attributes().forEach(attribute -> attributes.put(attribute.getName(), attribute.getValue()));
		return Collections.singletonMap(root.getName() + "_attr", attributes);
	}
}
