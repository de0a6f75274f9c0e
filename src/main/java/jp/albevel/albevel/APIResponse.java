/*
 * Empty marker type that every response handed to success implements.
 */
package jp.albevel.albevel;

public interface APIResponse {

}
