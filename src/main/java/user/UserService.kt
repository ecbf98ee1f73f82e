/*
 * Retrofit definitions for token login and account deletion, both sending the same branding
 * header.
 */
package user

import model.DeleteUserRequest
import model.TokenRequest
import model.TokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.POST

interface UserService {

    @Headers("z-branding: com.example.guestapp")
    @POST("token")
    fun login(@Body tokenRequest: TokenRequest): Call<TokenResponse>


    @Headers("z-branding: com.example.guestapp")
    @HTTP(method = "DELETE", path = "/users", hasBody = true)
    fun deleteUser(@Body deleteUserRequest: DeleteUserRequest): Call<Void>
}
