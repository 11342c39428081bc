/*
 * Checks the INSERTION cache with room for two: saving a, b and c in turn drops a, the first one
 * in, from both the SDK's cache and the engine's Place, and a can still be run afterwards.
 */
package com.ai.ipu.bulbasaur.sdk.util;

import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.process;
import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.run;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.ipu.bulbasaur.sdk.IBalbasaur;
import com.ai.ipu.bulbasaur.sdk.SdkTestSupport;
import com.tmall.pokemon.bulbasaur.core.Place;
import java.util.ArrayList;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// in a JVM of its own (see pom.xml)
public class EldestCacheTest {

	@Test
	public void evictsTheEldestInsertionFromCacheAndPlace() throws Exception {
		try (AnnotationConfigApplicationContext context = SdkTestSupport.context("cacheAlgorithm", "INSERTION", "cacheSize", "2")) {
			IBalbasaur balbasaur = context.getBean(IBalbasaur.class);
			for (String name : asList("a", "b", "c")) {
				balbasaur.saveBalbasaurXml(process(name));
			}
			// The cached names stay in the order they were inserted.
			assertEquals(asList("b", "c"), new ArrayList<>(BulbasaurSdkManager.getCachedMap().keySet()));
			assertNull(context.getBean(Place.class).getDefinition("a"));
			// a is no longer cached, yet its run succeeds and adds a, so a run of an evicted
			// process loads it again from the store.
			assertEquals(asList("a"), run(balbasaur, "a"));
		}
	}
}
