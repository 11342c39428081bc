// Stand-in for the ipu-basic logging facade: only the members this project calls.
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String message);

	void error(String message, Throwable e);
}
