/*
 * Declares one no-argument callback, onExit, that returns nothing.
 */
package sdk.bridge.internal.callback;

public interface ExitListener {
	void onExit();
}
