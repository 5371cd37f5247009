/*
 * Logging contract with five severity levels, reached through the L facade.
 */
package com.galrolia.trackpad.shared;

public interface ILogger {
    void verbose(String msg);
    void debug(String msg);
    void info(String msg);
    void warning(String msg);
    void error(String msg);
}
