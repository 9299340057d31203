package app.device

import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import java.util.Locale
import java.util.concurrent.Executors

/** Address text of a position from Android's Geocoder, off the main thread; "N/A" when there is none. */
object AddressResolver {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "address").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun resolve(latitude: String, longitude: String, callback: (String) -> Unit) {
        worker.execute {
            val address = try {
                @Suppress("DEPRECATION")
                Geocoder(RenvaTroApplication.getInstance(), Locale.getDefault())
                    .getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
                    ?.firstOrNull()?.getAddressLine(0) ?: "N/A"
            } catch (e: Exception) {
                "N/A"
            }
            main.post { callback(address) }
        }
    }

    @JvmStatic
    fun resolveAddress(latitude: String, longitude: String, callback: (String) -> Unit) = resolve(latitude, longitude, callback)
}
