/*
 * Plain holders for username and password pairs and a token.
 */
package model

data class TokenRequest(val username: String, val password: String)
data class TokenResponse(val token: String)
data class DeleteUserRequest(val username: String, val password: String)
