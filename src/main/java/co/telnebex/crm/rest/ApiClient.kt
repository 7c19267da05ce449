package co.telnebex.crm.rest

import android.content.Context

import co.telnebex.crm.CrmApp
import co.telnebex.crm.R
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.base.BaseActivity

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.HttpURLConnection

/**
 * Builds the Retrofit client for ApiServices. The base URL is the base_url setting; each request
 * carries the stored token, read when the request is sent.
 */
object ApiClient {

    /** One connection pool and dispatcher for every client built here. */
    private val httpClient by lazy { OkHttpClient() }

    /**
     * When a request of a screen (a BaseActivity) is refused with HTTP 401 for the token that is
     * still stored, that screen logs the user out. A token cleared meanwhile means the session
     * has already ended, so a second refusal does not log out again.
     */
    @JvmStatic
    fun getRxInstance(context: Context?): Retrofit {
        val ctx = context ?: CrmApp.instance
        val client = httpClient.newBuilder()
                .addInterceptor(AuthInterceptor(context as? BaseActivity))
                .build()
        return Retrofit.Builder()
                .baseUrl(ctx.getString(R.string.base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    private class AuthInterceptor(private val activity: BaseActivity?) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = LocalData.token
            val request = chain.request().newBuilder().header("Accept", "application/json")
            if (token != null) request.header("Authorization", "Bearer $token")
            val response = chain.proceed(request.build())
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && token != null && token == LocalData.token) {
                activity?.logoutUser()
            }
            return response
        }
    }
}
