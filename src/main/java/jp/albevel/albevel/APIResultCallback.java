/*
 * Receives an API call's outcome: a parsed response, or error.
 */
package jp.albevel.albevel;

public interface APIResultCallback {

	void success( APIResponse apiResponse );
	void error();

}
