/*
 * Settings reach the SDK as JVM system properties, which it prefers over its properties file. The
 * recording callback writes each event as a line of text, so a test can compare the whole order of
 * a run's events with one list.
 */
package com.ai.ipu.bulbasaur.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ai.ipu.bulbasaur.sdk.callback.IpuCallBack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// The Spring context as the example builds it, a one-state process and a recording callback.
public class SdkTestSupport implements IpuCallBack {

	public final List<String> events = new ArrayList<>();

	/**
	 * Settings come as key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException;
	 * the properties stay set for the rest of the JVM, so contexts built later see them too.
	 */
	public static AnnotationConfigApplicationContext context(String... settings) {
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		return new AnnotationConfigApplicationContext("com.ai.ipu.bulbasaur.sdk", "com.tmall.pokemon.bulbasaur.core");
	}

	public static String process(String name) {
		// The script adds the process's own name to seen, so a run shows which XML actually ran:
		// process("a") adds a.
		return "<process name=\"" + name + "\"><start name=\"start\"><invokes><script>seen.add('" + name
				+ "')</script></invokes></start></process>";
	}

	// runs a process that must succeed; gives what its scripts added to the param "seen"
	public static List<Object> run(IBalbasaur balbasaur, String name, Object... params) throws Exception {
		Map<String, Object> param = new HashMap<>();
		List<Object> seen = new ArrayList<>();
		param.put("seen", seen);
		// Extra parameters are key, value pairs too, put after seen, so a key named seen among
		// them would replace the list.
		for (int i = 0; i < params.length; i += 2) {
			param.put((String) params[i], params[i + 1]);
		}
		SdkTestSupport callback = new SdkTestSupport();
		balbasaur.runBalbasaurXml(name, param, callback);
		// The run must report exactly its start and then success with this result text; a failure
		// or a missing callback fails the test here.
		assertEquals(asList("begin " + name, "succeeded 执行成功"), callback.events);
		return seen;
	}

	@Override
	public void beginExecute(Map<String, Object> data) {
		// Records the process name the SDK hands in at the start.
		events.add("begin " + data.get("currentProcessName"));
	}

	@Override
	public void executeSucessed(Map<String, Object> data) {
		events.add("succeeded " + data.get("resultInfo"));
	}

	@Override
	public void executeFailed(Map<String, Object> data, Exception e) {
		events.add("failed " + e.getMessage());
	}
}
