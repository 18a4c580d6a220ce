// Stand-in server: direct messages between accounts (conversations, messages, policy, blocks,
// recall, attachments), the realtime ticket and the WebSocket /ws/messages that tells each side of a new message.
package stubs.server

import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.host
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class DirectMessage(val id: String, val conversationId: String, val senderId: String, val recipientId: String, val content: String, val attachment: String = "") {
    val createdAt = isoNow()
    var recalledAt = ""
    var readAt = ""
}

class MessagesArea(val auth: AuthArea) {
    private val ids = AtomicLong(9000)
    /** Conversation id by the sorted pair of its two accounts. */
    private val conversations = ConcurrentHashMap<String, Pair<String, String>>()
    val messages = CopyOnWriteArrayList<DirectMessage>()
    private val blocks = ConcurrentHashMap.newKeySet<Pair<String, String>>()
    fun blockSet(): MutableSet<Pair<String, String>> = blocks
    private val tickets = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, MutableSet<DefaultWebSocketServerSession>>()
    private val sent = ConcurrentHashMap<String, String>()
    /** Off: sockets are held open but never sent AUTHENTICATED (as a gateway that drops the handshake). */
    @Volatile var authenticatesSockets = true

    fun conversationWith(a: String, b: String): String {
        val pair = listOf(a, b).sorted().let { it[0] to it[1] }
        return conversations.entries.firstOrNull { it.value == pair }?.key
            ?: "c${ids.incrementAndGet()}".also { conversations[it] = pair }
    }

    fun peerIn(conversationId: String, me: String): String? =
        conversations[conversationId]?.takeIf { me == it.first || me == it.second }?.let { if (it.first == me) it.second else it.first }

    fun blocked(from: String, to: String) = (from to to) in blocks

    fun message(m: DirectMessage) = obj(
        "id" to m.id, "conversationId" to m.conversationId, "senderId" to m.senderId, "recipientId" to m.recipientId,
        "content" to if (m.recalledAt.isEmpty()) m.content else "", "status" to "PUBLISHED", "createdAt" to m.createdAt,
        "readAt" to m.readAt, "recalledAt" to m.recalledAt, "hasAttachment" to (m.attachment.isNotEmpty() && m.recalledAt.isEmpty()),
    )

    fun policy(me: String, peer: String) = obj(
        "mutual" to mutual(me, peer), "introAvailable" to true, "introConsumed" to false, "blockedByMe" to blocked(me, peer),
        "blockedByPeer" to blocked(peer, me), "canSend" to canSend(me, peer), "reason" to if (canSend(me, peer)) "" else "BLOCKED",
        "peer" to peerJson(peer), "blockSupported" to true,
    )

    private fun mutual(a: String, b: String) = auth.accounts[a]?.following?.contains(b) == true && auth.accounts[b]?.following?.contains(a) == true
    private fun canSend(me: String, peer: String) = !blocked(me, peer) && !blocked(peer, me) &&
        auth.accounts[peer]?.let { it.directMessagePolicy != "NOBODY" && (it.directMessagePolicy != "FOLLOWING" || me in it.following) } == true

    private fun peerJson(id: String) = obj("id" to id, "displayName" to auth.accounts[id]?.displayName.orEmpty(), "avatarUrl" to auth.accounts[id]?.avatarUrl.orEmpty())

    fun conversation(id: String, me: String): kotlinx.serialization.json.JsonElement {
        val peer = peerIn(id, me)!!
        val last = messages.lastOrNull { it.conversationId == id }
        return obj(
            "id" to id, "peer" to peerJson(peer), "lastMessage" to last?.let(::message), "unreadCount" to messages.count { it.conversationId == id && it.recipientId == me && it.readAt.isEmpty() },
            "mutual" to mutual(me, peer), "introAvailable" to true, "blockedByMe" to blocked(me, peer), "blockedByPeer" to blocked(peer, me),
            "muted" to false, "updatedAt" to (last?.createdAt ?: isoNow()), "lastMessagePreview" to last?.content.orEmpty(),
        )
    }

    fun conversationsOf(me: String) = conversations.keys.filter { peerIn(it, me) != null }

    fun newTicket(userId: String): String = auth.token().also { tickets[it] = userId }

    /** Sends once per Idempotency-Key and tells both accounts' sockets about it. */
    suspend fun send(key: String?, conversationId: String, from: String, to: String, content: String, attachment: String = ""): DirectMessage {
        key?.let { sent["$from:$it"] }?.let { id -> return messages.first { it.id == id } }
        val m = DirectMessage("m${ids.incrementAndGet()}", conversationId, from, to, content, attachment)
        messages += m
        key?.let { sent["$from:$it"] = m.id }
        notify(listOf(from, to), "DIRECT_MESSAGE_CREATED", m)
        return m
    }

    suspend fun notify(users: List<String>, type: String, m: DirectMessage) {
        val frame = obj("type" to type, "data" to mapOf("conversationId" to m.conversationId, "messageId" to m.id)).toString()
        users.flatMap { sockets[it].orEmpty() }.forEach { runCatching { it.send(Frame.Text(frame)) } }
    }

    internal suspend fun DefaultWebSocketServerSession.serve(ticket: String?) {
        val userId = ticket?.let(tickets::remove) ?: return close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid ticket"))
        val mine = sockets.computeIfAbsent(userId) { ConcurrentHashMap.newKeySet() }
        mine += this
        try {
            if (authenticatesSockets) send(Frame.Text(obj("type" to "AUTHENTICATED").toString()))
            for (frame in incoming) Unit
        } finally {
            mine -= this
        }
    }
}

fun Routing.messageRoutes(area: MessagesArea) {
    val auth = area.auth
    get("/api/messages/conversations") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(obj("items" to area.conversationsOf(user.id).map { area.conversation(it, user.id) }))
    }
    post("/api/messages/conversations") {
        val user = call.requireUser(auth) ?: return@post
        val peer = auth.accounts[call.jsonBody().text("participantId")]?.takeIf { it.id != user.id } ?: return@post call.badRequest("对方账号不存在")
        call.ok(json(area.conversation(area.conversationWith(user.id, peer.id), user.id)))
    }
    get("/api/messages/conversations/{id}") {
        val user = call.requireUser(auth) ?: return@get
        val id = call.parameters["id"]!!
        area.peerIn(id, user.id) ?: return@get call.notFound()
        val items = area.messages.filter { it.conversationId == id }
        items.filter { it.recipientId == user.id && it.readAt.isEmpty() }.forEach { it.readAt = isoNow() }
        call.ok(obj("items" to items.map(area::message)))
    }
    post("/api/messages/conversations/{id}") {
        val user = call.requireUser(auth) ?: return@post
        val id = call.parameters["id"]!!
        val peer = area.peerIn(id, user.id) ?: return@post call.notFound()
        val body = call.jsonBody()
        val content = body.text("content").orEmpty().trim()
        val attachment = body.text("attachmentUrl").orEmpty().trim()
        if (content.isEmpty() && attachment.isEmpty()) return@post call.badRequest("消息内容不能为空")
        if (area.blocked(peer, user.id) || area.blocked(user.id, peer)) return@post call.fail(io.ktor.http.HttpStatusCode.Forbidden, "DIRECT_MESSAGE_BLOCKED", "对方暂不接收私信")
        call.ok(area.message(area.send(call.request.header("Idempotency-Key"), id, user.id, peer, content, attachment)))
    }
    post("/api/messages/{id}/recall") {
        val user = call.requireUser(auth) ?: return@post
        val m = area.messages.firstOrNull { it.id == call.parameters["id"] && it.senderId == user.id } ?: return@post call.notFound()
        m.recalledAt = isoNow()
        area.notify(listOf(m.senderId, m.recipientId), "DIRECT_MESSAGE_RECALLED", m)
        call.ok(json(true))
    }
    // The attached file (an uploaded asset's object key) as an https address for either side of the message.
    get("/api/messages/{id}/attachment") {
        val user = call.requireUser(auth) ?: return@get
        val m = area.messages.firstOrNull { it.id == call.parameters["id"] && user.id in setOf(it.senderId, it.recipientId) }
            ?.takeIf { it.attachment.isNotEmpty() && it.recalledAt.isEmpty() } ?: return@get call.notFound()
        call.ok(obj("url" to "https://${call.request.host()}/api/public/assets/media/${m.attachment.substringAfterLast('/')}"))
    }
    get("/api/messages/policy/{userId}") {
        val user = call.requireUser(auth) ?: return@get
        val peer = auth.accounts[call.parameters["userId"]] ?: return@get call.notFound()
        call.ok(area.policy(user.id, peer.id))
    }
    put("/api/messages/blocks/{userId}") {
        val user = call.requireUser(auth) ?: return@put
        val peer = auth.accounts[call.parameters["userId"]] ?: return@put call.notFound()
        val pair = user.id to peer.id
        area.run { if (call.jsonBody().flag("blocked") == true) blockSet() += pair else blockSet() -= pair }
        call.ok(area.policy(user.id, peer.id))
    }
    get("/api/messages/realtime-ticket") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(obj("ticket" to area.newTicket(user.id), "websocketPath" to "/ws/messages", "expiresAt" to isoNow(60)))
    }
    webSocket("/ws/messages") { area.run { serve(call.request.queryParameters["ticket"]) } }
}
