/*
 * Part of the stand-in backend (see StandInServer).
 */
package standin.server;

class PlayerApi {

	static void register(final StandInServer server) {
	}
}
