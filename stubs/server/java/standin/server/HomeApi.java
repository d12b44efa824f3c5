/*
 * Part of the stand-in backend (see StandInServer).
 */
package standin.server;

class HomeApi {

	static void register(final StandInServer server) {
	}
}
