/*
 * Thin wrapper over a log4j logger that passes only error messages, with their throwable, through.
 */
package common;

/**
 * 日志：基于 log4j 的简单封装
 */
public class Logger {

	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
