// Stand-in for the user API server: keeps users in memory, issues tokens and deletes users.
package user

import com.google.gson.Gson
import model.DeleteUserRequest
import model.TokenRequest
import model.TokenResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class UserApiServer(private val users: MutableMap<String, String> = mutableMapOf()) : Dispatcher() {
    val tokens = mutableMapOf<String, String>()
    private val gson = Gson()
    private val server = MockWebServer().also { it.dispatcher = this }

    fun addUser(username: String, password: String) { users[username] = password }

    fun start(): String { server.start(java.net.InetAddress.getLoopbackAddress(), 0); return server.url("/").toString() }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("z-branding").isNullOrEmpty()) return MockResponse().setResponseCode(400)
        val body = request.body.readUtf8()
        return when ("${request.method} ${request.path}") {
            "POST /token" -> {
                val r = gson.fromJson(body, TokenRequest::class.java)
                if (r?.username == null || users[r.username] != r.password) MockResponse().setResponseCode(401)
                else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = r.username
                    MockResponse().setBody(gson.toJson(TokenResponse(token)))
                }
            }
            "DELETE /users" -> {
                val r = gson.fromJson(body, DeleteUserRequest::class.java)
                when {
                    r?.username == null || r.username !in users -> MockResponse().setResponseCode(404)
                    users[r.username] != r.password -> MockResponse().setResponseCode(401)
                    else -> { users.remove(r.username); tokens.values.removeAll { it == r.username }; MockResponse().setResponseCode(204) }
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
