/*
 * Part of the stand-in backend (see StandInServer).
 */
package standin.server;

class QuestionApi {

	static void register(final StandInServer server) {
	}
}
