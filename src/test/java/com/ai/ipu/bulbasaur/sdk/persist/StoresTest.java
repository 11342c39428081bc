/*
 * Each test starts its own local server or directory, points the SDK at it through system
 * properties, and only then builds a context whose persistType selects that store, so the settings
 * are in place before the lazy store bean reads them.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.process;
import static com.ai.ipu.bulbasaur.sdk.SdkTestSupport.run;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ai.ipu.bulbasaur.sdk.IPersist;
import com.ai.ipu.bulbasaur.sdk.SdkTestSupport;
import com.ai.ipu.bulbasaur.sdk.service.BalbasaurService;
import com.ai.ipu.bulbasaur.sdk.util.BulbasaurSdkManager;
import com.github.fppt.jedismock.RedisServer;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import nacos.NacosConfigServer;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// each store keeps what is saved, and runs what is written straight into it
public class StoresTest {

	@Test
	public void file() throws Exception {
		// A fresh temporary directory, so no file from an earlier run is read.
		System.setProperty("fileDir", Files.createTempDirectory("balbasaur").toString());
		savesReadsBackAndRuns("file", "ipuLocalFileService");
	}

	@Test
	public void redis() throws Exception {
		// Port 0 lets the in-process Redis take a free port, which is then handed to the SDK.
		RedisServer server = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
		System.setProperty("redisPort", String.valueOf(server.getBindPort()));
		savesReadsBackAndRuns("ipu-cache", "ipuCacheService");
	}

	@Test
	public void s3() throws Exception {
		// An in-memory blob store behind an S3 proxy; the container is created here because the S3
		// store never creates its bucket.
		BlobStore blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, "balbasaur");
		// Port 0 again; getPort gives the port actually bound once started.
		S3Proxy proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0")).build();
		proxy.start();
		System.setProperty("s3Endpoint", "http://127.0.0.1:" + proxy.getPort());
		savesReadsBackAndRuns("ipu-s3", "ipuS3Service");
	}

	@Test
	public void nacos() throws Exception {
		System.setProperty("nacosServerAddr", "127.0.0.1:" + new NacosConfigServer(0).getPort());
		savesReadsBackAndRuns("ipu-spring-nacos", "ipuSpringNacosService");
	}

	/**
	 * The store bean is fetched by name to write straight into it, past the service: that XML was
	 * never parsed and its md5 matches no definition, yet running it must add the direct name, so
	 * runs use the XML the store holds.
	 */
	private static void savesReadsBackAndRuns(String persistType, String beanName) throws Exception {
		String saved = persistType + "-saved", direct = persistType + "-direct";
		try (AnnotationConfigApplicationContext context = SdkTestSupport.context("persistType", persistType)) {
			BalbasaurService service = context.getBean(BalbasaurService.class);
			service.saveBalbasaurXml(process(saved));
			assertEquals(process(saved), service.getBalbasaurXml(saved));
			// The stored MD5 must equal the one BulbasaurSdkManager holds for the saved
			// definition.
			assertEquals(BulbasaurSdkManager.getDefinitionMd5(saved), service.getBalbasaurEntityMd5(saved));
			context.getBean(beanName, IPersist.class).saveBalbasaurXml(direct, process(direct), "md5");
			assertEquals(asList(direct), run(service, direct));
		}
	}
}
