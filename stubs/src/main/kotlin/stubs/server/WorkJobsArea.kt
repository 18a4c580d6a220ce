// Stand-in server: the Taojin roulette's play records. A signed-in player records each run session
// that a Taojin pick started; the record is kept once per session and only for the player's own
// run sessions.
package stubs.server

import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap

class WorkJobsArea(val account: AccountArea) {
    /** taojinSessions[userId] = the run session ids recorded as Taojin plays */
    val taojinSessions = ConcurrentHashMap<String, MutableSet<String>>()
}

fun Routing.workJobRoutes(area: WorkJobsArea, auth: AuthArea) {
    put("/api/me/taojin/sessions/{id}") {
        val user = call.requireUser(auth) ?: return@put
        val id = call.parameters["id"].orEmpty()
        if (area.account.sessions[id]?.userId != user.id) return@put call.notFound()
        area.taojinSessions.getOrPut(user.id) { ConcurrentHashMap.newKeySet() } += id
        call.ok()
    }
}
