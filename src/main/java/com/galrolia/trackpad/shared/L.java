/*
 * Keeps one process-wide ILogger in a static field and forwards each one-letter call to the
 * matching level.
 */
package com.galrolia.trackpad.shared;

public class L {

    public static void logger(ILogger logger) {
        _logger = logger;
    }
    private static ILogger _logger;

    public static ILogger logger() { return _logger; }

    /**
     * Each forwarder dereferences the stored logger, so calling one before L.logger(...) throws
     * NullPointerException.
     */
    public static void v(String msg) { _logger.verbose(msg); }
    public static void d(String msg) { _logger.debug(msg); }
    public static void i(String msg) { _logger.info(msg); }
    public static void w(String msg) { _logger.warning(msg); }
    public static void e(String msg) { _logger.error(msg); }
}
