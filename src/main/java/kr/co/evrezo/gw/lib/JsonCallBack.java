/*
 * Receives a JsonParser result together with the method tag the request began with.
 */
package kr.co.evrezo.gw.lib;

public interface JsonCallBack {
	public abstract void onCompleteParsing(String method, Object obj);
}
