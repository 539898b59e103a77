/*
 * Logging contract: three text levels, an object trace, and exception reporting.
 */
package ru.galtatra.common;

public interface ILogger
{
	public void info(String message);

	public void warn(String message);

	public void debug(String message);

	public void trace(Object obj);

	public void exception(Exception ex);
}
