// Stand-in: crash-reporting constants of the channel SDK; no reporting service is used.
package com.zenravio.sdk.moudles;

/** The crash reporter's game id and host, both empty. */
public class CAConstants {

	public static final String URL_Realname_gameId = "";
	public static final String URL_listenCrash = "";
}
