/*
 * Part of the stand-in backend (see StandInServer).
 */
package standin.server;

class PersonalApi {

	static void register(final StandInServer server) {
	}
}
