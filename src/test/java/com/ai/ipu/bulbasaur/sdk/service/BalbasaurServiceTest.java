/*
 * Exercises BalbasaurService and the static BulbasaurSdkManager lookups through one context shared
 * by every test in the class, so processes saved and runs counted in one test stay visible to the
 * others.
 */
package com.ai.ipu.bulbasaur.sdk.service;

import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.process;
import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.run;
import static com.ai.ipu.bulbasaur.sdk.util.BulbasaurSdkManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.bulbasaur.sdk.IPersist;
import com.ai.ipu.bulbasaur.sdk.SdkTestSupport;
import com.tmall.pokemon.bulbasaur.core.Place;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// on the default in-memory store
public class BalbasaurServiceTest {

	/**
	 * Two info elements share the key channel, so bizInfo.channel is a list and [1] is the second,
	 * app. The price state sets total and records the probe; its first path is taken when total >
	 * 100, the second otherwise: amount 30 and count 5 give 150, so the run goes on to big.
	 */
	private static final String ORDER = "<process name=\"order\"><bizInfo><info key=\"channel\" value=\"web\"/>"
			+ "<info key=\"channel\" value=\"app\"/></bizInfo><start name=\"start\"><paths><path to=\"price\"/></paths></start>"
			+ "<state name=\"price\"><invokes><script>total = amount * count; seen.add(probe.get())</script></invokes>"
			+ "<paths><path to=\"big\" expr=\"total &gt; 100\"/><path to=\"small\"/></paths></state>"
			+ "<state name=\"big\"><invokes><script>seen.add('big ' + bizInfo.channel[1])</script></invokes></state>"
			+ "<state name=\"small\"/></process>";

	/**
	 * cacheSize 2000 leaves room for the 1000 saves of cachesEachOfManySavesMadeAtOnce plus the
	 * other tests' processes.
	 */
	private static final AnnotationConfigApplicationContext context = SdkTestSupport.context("cacheSize", "2000");
	private static final BalbasaurService service = context.getBean(BalbasaurService.class);

	@Test
	public void validatesAgainstTheSchema() throws Exception {
		assertTrue(service.validBalbasaurXml(ORDER));
		// A process without a name fails the schema and gives false, while an empty string is
		// refused with an IpuException.
		assertFalse(service.validBalbasaurXml("<process><start name=\"start\"/></process>"));
		assertThrows(IpuException.class, () -> service.validBalbasaurXml(""));
	}

	@Test
	public void takesTheProcessNameFromTheRoot() throws Exception {
		assertEquals("order", getProcessName(ORDER));
		assertThrows(IpuException.class, () -> getProcessName(null));
	}

	@Test
	public void savesTheXmlWithTheDefinitionMd5AndCachesIt() throws Exception {
		service.saveBalbasaurXml(process("saved"));
		assertEquals(process("saved"), service.getBalbasaurXml("saved"));
		// The expected MD5 is the hex MD5 of the definition's toString, and both the store and the
		// manager must hold it.
		String md5 = MD5.hexdigest3(service.transXmlToDefinition("saved", process("saved")).toString());
		assertEquals(md5, service.getBalbasaurEntityMd5("saved"));
		assertEquals(md5, getDefinitionMd5("saved"));
		assertNotNull(getProcessDefinition("saved"));
		// Saving also puts the definition into the engine's Place, which machines are made from.
		assertNotNull(context.getBean(Place.class).getDefinition("saved"));
	}

	@Test
	public void cachesEachOfManySavesMadeAtOnce() throws Exception {
		AtomicInteger saves = new AtomicInteger();
		// 1000 saves with distinct names, many1 to many1000, on four threads; invokeAll waits for
		// all of them, so the count below sees every save.
		Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(1000, () -> {
			service.saveBalbasaurXml(process("many" + saves.incrementAndGet()));
			return null;
		}));
		assertEquals(1000, getCachedMap().keySet().stream().filter(name -> name.startsWith("many")).count());
	}

	@Test
	public void parsesWithoutReadingExternalEntities() throws Exception {
		Path secret = Files.write(Files.createTempFile("secret", ".txt"), "secret-content".getBytes());
		// The entity names a temporary file; its content must not appear in the parsed definition,
		// and empty XML is refused.
		String xml = "<!DOCTYPE process [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><process name=\"e\">"
				+ "<start name=\"start\"><invokes><script>&e;</script></invokes></start></process>";
		assertFalse(service.transXmlToDefinition("e", xml).toString().contains("secret-content"));
		assertThrows(IpuException.class, () -> service.transXmlToDefinition("empty", ""));
	}

	@Test
	public void runsAlongTheTruePathWithBizInfoAndParams() throws Exception {
		service.saveBalbasaurXml(ORDER);
		// The probe runs inside the price state's script, so the manager answers for the run in
		// progress: current state price, last state start, two entries in the path.
		Supplier<String> probe = () -> {
			// Even during a run, asking for the path of nowhere throws IpuException.
			assertThrows(IpuException.class, () -> getBulbasaurPath("nowhere"));
			return getCurrentStateName() + " after " + getLastStateName() + ", paths " + getCurrentPath().size();
		};
		assertEquals(asList("price after start, paths 2", "big app"),
				run(service, "order", "amount", 30, "count", 5, "probe", probe));
		// One run counts once toward the process's frequency.
		assertEquals(1, getProcessFrequency("order"));
		// Once the run has returned, the same lookup fails even for price, a state the run went
		// through.
		assertThrows(IpuException.class, () -> getBulbasaurPath("price"));
	}

	@Test
	public void failsOnAProcessNeverSaved() {
		SdkTestSupport callback = new SdkTestSupport();
		// A missing process is reported both ways: the callback gets the start and then the
		// failure, and the same exception is thrown to the caller.
		IpuException e = assertThrows(IpuException.class, () -> service.runBalbasaurXml("missing", null, callback));
		assertEquals(asList("begin missing", "failed " + e.getMessage()), callback.events);
	}

	@Test
	public void runsTheXmlChangedInTheStore() throws Exception {
		service.saveBalbasaurXml(process("changing"));
		// Writes changed XML under the same name straight into the in-memory store with another
		// MD5; the run adds changed, so it uses what the store holds now rather than the
		// definition cached when saving.
		context.getBean("ipuMapService", IPersist.class).saveBalbasaurXml("changing", process("changed"), "new md5");
		assertEquals(asList("changed"), run(service, "changing"));
	}

	@Test
	public void refusesAsynchronousRuns() {
		// The asynchronous call is refused outright with an IpuException, here with no params and
		// no callback.
		assertThrows(IpuException.class, () -> service.runBalbasaurXmlAsync("order", null, null));
	}
}
