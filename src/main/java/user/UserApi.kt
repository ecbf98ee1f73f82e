/*
 * Builds a Gson-backed Retrofit UserService whose base URL defaults to the userApiBaseUrl
 * property, else localhost:8080.
 */
package user

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object UserApi {
    fun create(baseUrl: String = System.getProperty("userApiBaseUrl", "http://localhost:8080/")): UserService =
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
            .create(UserService::class.java)
}
