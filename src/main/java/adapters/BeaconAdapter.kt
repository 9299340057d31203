/*
 * Holds the caller's mutable list and appends to it as buttons are found, redrawing only the new
 * row. Each row is a single TextView that shows the address.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import beacons.Beacon
import com.renvatro.android.Security24.R

/** Rows of the Bluetooth buttons found nearby (one per address); a tap hands the beacon to onClick. */
class BeaconAdapter(
    private val beacons: MutableList<Beacon>,
    private val context: Context,
    private val onClick: (Beacon) -> Unit
) : RecyclerView.Adapter<BeaconAdapter.Row>() {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    /** Adds a newly found button; one already listed is not added again. */
    fun addBeacon(beacon: Beacon) {
        /**
         * A linear scan by address means a button seen again, even as a new Beacon object, is not
         * added twice.
         */
        if (beacons.none { it.address == beacon.address }) {
            beacons.add(beacon)
            // The new beacon is last, so only its index is announced.
            notifyItemInserted(beacons.size - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(LayoutInflater.from(context).inflate(R.layout.item_beacon, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val beacon = beacons[position]
        holder.text.text = beacon.address
        holder.text.setOnClickListener { onClick(beacon) }
    }

    override fun getItemCount(): Int = beacons.size
}
