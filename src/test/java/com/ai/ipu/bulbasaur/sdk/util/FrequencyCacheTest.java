/*
 * Checks the FREQUENCY cache with room for two: a is run twice and b once, so saving c evicts b,
 * the less-run process, while a keeps its count of 2; b can still run afterwards from the store.
 */
package com.ai.ipu.bulbasaur.sdk.util;

import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.process;
import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.run;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ai.ipu.bulbasaur.sdk.IBalbasaur;
import com.ai.ipu.bulbasaur.sdk.SdkTestSupport;
import java.util.HashSet;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// in a JVM of its own (see pom.xml)
public class FrequencyCacheTest {

	@Test
	public void evictsTheLeastRunProcessForANewOne() throws Exception {
		try (AnnotationConfigApplicationContext context = SdkTestSupport.context("cacheAlgorithm", "FREQUENCY", "cacheSize", "2")) {
			IBalbasaur balbasaur = context.getBean(IBalbasaur.class);
			balbasaur.saveBalbasaurXml(process("a"));
			balbasaur.saveBalbasaurXml(process("b"));
			run(balbasaur, "a");
			run(balbasaur, "a");
			run(balbasaur, "b");
			balbasaur.saveBalbasaurXml(process("c"));
			// A HashSet, since this check does not depend on the order of the cached names.
			assertEquals(new HashSet<>(asList("a", "c")), BulbasaurSdkManager.getCachedMap().keySet());
			assertEquals(2, BulbasaurSdkManager.getProcessFrequency("a"));
			assertEquals(asList("b"), run(balbasaur, "b"));
		}
	}
}
