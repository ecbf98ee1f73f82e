/*
 * Tests the user API client against a local UserApiServer that holds one user: login issues a
 * token only for the right password, else 401, and delete removes the user, so a later login gives
 * 401 and a second delete gives 404.
 */
package user

import model.DeleteUserRequest
import model.TokenRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserServiceTest {
    private val server = UserApiServer().apply { addUser("ann", "secret") }
    /**
     * start returns the base URL for the client.
     */
    private val api = UserApi.create(server.start())

    @After fun tearDown() = server.stop()

    @Test fun loginIssuesTokenOnlyForRightCredentials() {
        val token = api.login(TokenRequest("ann", "secret")).execute().body()!!.token
        assertTrue(server.tokens[token] == "ann")
        assertEquals(401, api.login(TokenRequest("ann", "wrong")).execute().code())
    }

    @Test fun deleteUserRemovesUser() {
        assertEquals(204, api.deleteUser(DeleteUserRequest("ann", "secret")).execute().code())
        assertEquals(401, api.login(TokenRequest("ann", "secret")).execute().code())
        assertEquals(404, api.deleteUser(DeleteUserRequest("ann", "secret")).execute().code())
    }
}
