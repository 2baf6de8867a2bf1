/*
 * Runtime exception carrying a numeric code next to its message; Animation raises code 1 when a
 * resource fails to load.
 */
package engine6.engine;

public class EngineException extends RuntimeException {
	public int code;

	public EngineException(int code, String message) {
		super(message);
		this.code = code;
	}
}
