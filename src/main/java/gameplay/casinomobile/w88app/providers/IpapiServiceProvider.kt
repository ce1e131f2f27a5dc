/*
 * Describes a Retrofit client for an IP lookup service that answers GET json/ with a country, ISP
 * and IP. Any field of the answer may be missing and then stays null.
 */
package gameplay.casinomobile.w88app.providers

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

data class IpapiJsonInfo(
    val countryCode: String? = null,
    val isp: String? = null,
    val ip: String? = null,
    val ispLong: String? = null,
)

interface IpapiService {
    @GET("json/")
    fun getIpapiJsonInfo(): Call<IpapiJsonInfo>
}

object IpapiServiceProvider {
    /** The service's base URL; the system property `ipapi.url` points it elsewhere. */
    val baseUrl: String get() = System.getProperty("ipapi.url", "https://ipapi.co/")

    /**
     * A getter, so each read builds a new client from the base URL as it is at that moment. A
     * changed system property therefore applies to the next read.
     */
    val provider: IpapiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(IpapiService::class.java)
}
