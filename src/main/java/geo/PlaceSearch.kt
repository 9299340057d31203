/*
 * Looks up address suggestions and a suggestion's coordinates from the maps place endpoints under
 * serviceUrl(). Both public calls go through get, which sends the request and parses the reply
 * with a function for each endpoint. It then hands the callback either the parsed value or null.
 */
package geo

import android.net.Uri
import app.device.NetworkUtils
import com.google.android.gms.maps.model.LatLng
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.AutocompleteResponse
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Prediction
import org.json.JSONObject
import rest.ResponseCallback
import rest.RestRequest

/**
 * Place search of the maps web service: suggestions for a typed address and a suggestion's
 * position. Answers on the main thread; null when the service gave no usable answer.
 */
object PlaceSearch {
    /** Where the maps web service is; unset, the app's server answers for it. */
    @JvmField
    var baseUrl: String? = null

    /**
     * Read at every request, so a change to baseUrl applies from the next call on.
     */
    @JvmStatic
    fun serviceUrl(): String = baseUrl ?: NetworkUtils.getBaseUrl()

    @JvmStatic
    fun autocomplete(query: String, callback: (AutocompleteResponse?) -> Unit) {
        get("/maps/api/place/autocomplete/json?input=" + Uri.encode(query), { reply ->
            val rows = reply.getJSONArray("predictions")
            // Builds one Prediction per row. A row without place_id throws, which turns the whole
            // reply into null; a missing description becomes an empty string.
            AutocompleteResponse((0 until rows.length()).map {
                Prediction(rows.getJSONObject(it).getString("place_id"), rows.getJSONObject(it).optString("description"))
            })
        }, callback)
    }

    @JvmStatic
    fun getPlaceLocation(placeId: String, callback: (LatLng?) -> Unit) {
        get("/maps/api/place/details/json?place_id=" + Uri.encode(placeId), { reply ->
            val location = reply.getJSONObject("result").getJSONObject("geometry").getJSONObject("location")
            LatLng(location.getDouble("lat"), location.getDouble("lng"))
        }, callback)
    }

    private fun <T> get(path: String, parse: (JSONObject) -> T, callback: (T?) -> Unit) {
        RestRequest(serviceUrl() + path, null, object : ResponseCallback {
            override fun onResponse(success: Boolean, body: String) {
                // Only the parsing sits inside try. A body that is not JSON, or one missing a key,
                // gives null, but an exception thrown by the callback itself is not caught.
                callback(try {
                    val reply = JSONObject(body)
                    // ZERO_RESULTS counts as an answer, so an empty predictions array gives an
                    // empty AutocompleteResponse instead of null.
                    if (success && reply.optString("status") in listOf("OK", "ZERO_RESULTS")) parse(reply) else null
                } catch (e: Exception) {
                    null
                })
            }
        }).execute()
    }
}
