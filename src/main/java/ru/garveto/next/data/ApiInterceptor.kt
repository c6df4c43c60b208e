package ru.garveto.next.data

import okhttp3.Interceptor
import okhttp3.Response
import ru.garveto.next.BuildConfig

/** Common headers for every request of Api.http: the app name and version as the User-Agent. */
class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "Garveto/${BuildConfig.VERSION_NAME} (Android)")
                .build()
        )
}
