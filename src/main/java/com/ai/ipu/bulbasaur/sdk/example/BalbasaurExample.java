/*
 * Walks the SDK end to end in one Spring context: validates a one-state process, saves it, runs it
 * with a list and a name as parameters, then prints what its script added and the XML read back
 * from the store.
 */
package com.ai.ipu.bulbasaur.sdk.example;

import com.ai.ipu.bulbasaur.sdk.IBalbasaur;
import com.ai.ipu.bulbasaur.sdk.callback.IpuCallBack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class BalbasaurExample {

	public static void main(String[] args) throws Exception {
		String xml = "<process name=\"hello\"><start name=\"start\"><invokes>"
				+ "<script>greetings.add('hello ' + who)</script></invokes></start></process>";
		// Both packages are scanned so the SDK's beans and the process engine's components share
		// one context; leaving the try closes it.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				"com.ai.ipu.bulbasaur.sdk", "com.tmall.pokemon.bulbasaur.core")) {
			IBalbasaur balbasaur = context.getBean(IBalbasaur.class);
			System.out.println("valid: " + balbasaur.validBalbasaurXml(xml));
			balbasaur.saveBalbasaurXml(xml);
			List<String> greetings = new ArrayList<>();
			Map<String, Object> params = new HashMap<>();
			// The script adds to this same list object, so the greeting it builds, hello world, is
			// in it afterwards.
			params.put("greetings", greetings);
			params.put("who", "world");
			// The call returns after the run, so the list printed below already holds the
			// greeting.
			balbasaur.runBalbasaurXml("hello", params, new IpuCallBack() {
				public void beginExecute(Map<String, Object> data) {
					System.out.println("begin: " + data);
				}

				public void executeSucessed(Map<String, Object> data) {
					System.out.println("succeeded: " + data.get("resultInfo"));
				}

				public void executeFailed(Map<String, Object> data, Exception e) {
					System.out.println("failed: " + e);
				}
			});
			System.out.println("greetings: " + greetings);
			System.out.println("read back: " + balbasaur.getBalbasaurXml("hello"));
		}
	}
}
