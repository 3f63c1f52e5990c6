// Stand-in for Google Maps' model classes (the map service and Play services can't run here): positions, markers and icons as plain values.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

/** Made by GoogleMap.addMarker; remove() takes it off that map. */
class Marker(options: MarkerOptions, private val onMap: MutableList<Marker>) {
    val position: LatLng? = options.position
    val title: String? = options.title
    val snippet: String? = options.snippet
    val icon: BitmapDescriptor? = options.icon
    fun remove() { onMap.remove(this) }
}
