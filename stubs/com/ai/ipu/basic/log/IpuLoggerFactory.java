// Stand-in for the ipu-basic logger factory: hands on to java.util.logging.
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new ILogger() {
			@Override
			public void debug(String message) {
				logger.fine(message);
			}

			@Override
			public void error(String message, Throwable e) {
				logger.log(Level.SEVERE, message, e);
			}
		};
	}
}
