/*
 * Stores each key as an object in one S3 bucket through the MinIO client, as UTF-8 text, and reads
 * a missing object as null.
 */
package com.ai.ipu.bulbasaur.sdk.persist;

import static com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig.getValue;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.errors.ErrorResponseException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Lazy
@Service("ipuS3Service")
public class IpuS3Service extends KeyValuePersist {

	/**
	 * The bucket is not created here; it has to exist before the first put.
	 */
	private final String bucket = getValue("s3Bucket");

	private final MinioClient client = MinioClient.builder()
			.endpoint(getValue("s3Endpoint"))
			.credentials(getValue("s3AccessKey"), getValue("s3SecretKey"))
			.build();

	@Override
	protected void put(String key, String value) throws Exception {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The length is known up front, and -1 lets the client choose the part size.
		client.putObject(PutObjectArgs.builder().bucket(bucket).object(key)
				.stream(new ByteArrayInputStream(bytes), bytes.length, -1).build());
	}

	@Override
	protected String get(String key) throws Exception {
		try (InputStream in = client.getObject(GetObjectArgs.builder().bucket(bucket).object(key).build())) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		} catch (ErrorResponseException e) {
			// Only NoSuchKey means the key was never saved; any other error response, such as a
			// missing bucket or refused access, is rethrown.
			if ("NoSuchKey".equals(e.errorResponse().code())) {
				return null;
			}
			throw e;
		}
	}
}
