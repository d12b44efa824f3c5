/*
 * Part of the stand-in backend (see StandInServer).
 */
package standin.server;

class PracticeApi {

	static void register(final StandInServer server) {
	}
}
