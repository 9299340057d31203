/*
 * Sends one GET without a token, with the coordinates joined as given by a comma, and reads the
 * first result's formatted_address.
 */
package app.device

import geo.PlaceSearch
import org.json.JSONObject
import rest.ResponseCallback
import rest.RestRequest

/** Address text of a position from the maps web service (reverse geocoding), on the main thread; "N/A" when there is none. */
object AddressResolver {

    @JvmStatic
    fun resolve(latitude: String, longitude: String, callback: (String) -> Unit) {
        RestRequest(PlaceSearch.serviceUrl() + "/maps/api/geocode/json?latlng=$latitude,$longitude", null, object : ResponseCallback {
            override fun onResponse(success: Boolean, body: String) {
                // The success flag is not read. Any body without a first result that has
                // formatted_address, including an error reply or empty results, lands in the catch
                // and gives "N/A".
                callback(try {
                    JSONObject(body).getJSONArray("results").getJSONObject(0).getString("formatted_address")
                } catch (e: Exception) {
                    "N/A"
                })
            }
        }).execute()
    }
}
