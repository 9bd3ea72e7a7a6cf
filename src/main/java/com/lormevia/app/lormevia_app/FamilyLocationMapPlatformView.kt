/*
 * Hosts an AMap MapView inside a Flutter platform view and draws one person's latest position,
 * their track and enabled geofences from parameters sent over a per-view method channel. Each
 * render clears the map, rebuilds the overlays, may re-center the camera, then asks for a
 * reverse-geocoded address. That address arrives later in onRegeocodeSearched and is posted back
 * to Flutter as an onAddress call. Incoming coordinates pass through point(), which validates them
 * and converts GPS coordinates to AMap's system. Address lookups are throttled and cached by
 * distance, and a companion set forwards host lifecycle events to every registered view.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FamilyLocationMapPlatformView(
    context: Context,
    initialParams: Map<String, Any?>,
    messenger: BinaryMessenger,
    viewId: Int
) : PlatformView, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * State shared by all instances: the registered views and whether the host is resumed, so a
     * view created later can catch up on the current lifecycle state.
     */
    companion object {
        private const val GEOCODE_INTERVAL_MS = 60_000L
        private const val MIN_GEOCODE_DISTANCE_METERS = 100.0
        /**
         * Insertion-ordered; views add themselves at the end of init and remove themselves in
         * dispose.
         */
        private val activeViews = linkedSetOf<FamilyLocationMapPlatformView>()
        private var hostResumed = false

        fun onHostResume() {
            hostResumed = true
            // toList() iterates over a snapshot, so the loop is unaffected if the set changes
            // during the callbacks.
            activeViews.toList().forEach { it.mapView.onResume() }
        }

        fun onHostPause() {
            hostResumed = false
            activeViews.toList().forEach { it.mapView.onPause() }
        }

        fun onHostLowMemory() {
            activeViews.toList().forEach { it.mapView.onLowMemory() }
        }
    }

    private val applicationContext = context.applicationContext
    private val mapView: MapView
    /**
     * The channel name embeds viewId, giving each map instance its own channel.
     */
    private val methodChannel = MethodChannel(
        messenger,
        "lormevia/family_location_map_$viewId"
    )
    private val geocodeSearch: GeocodeSearch
    /**
     * Id of the point last rendered; asynchronous address results are compared against it to
     * decide whether they still apply. Empty until the first render with a latest point.
     */
    private var currentPointId = ""
    /**
     * Point id and coordinate of the outstanding reverse-geocode request, cleared when its result
     * arrives.
     */
    private var pendingPointId: String? = null
    private var pendingCoordinate: LatLng? = null
    private var geocodeInFlight = false
    private var currentTarget: LatLng? = null
    private var latestMarker: Marker? = null
    /**
     * Null until the first render, so the first render always moves the camera.
     */
    private var lastRecenterRequestId: Long? = null
    /**
     * Zero means no request yet, which bypasses the 60-second throttle.
     */
    private var lastGeocodeRequestAt = 0L
    /**
     * Coordinate and text of the last non-empty address, reused for points within 100 m of it.
     */
    private var lastResolvedCoordinate: LatLng? = null
    private var lastAddress: String? = null
    private var params: Map<String, Any?> = initialParams

    init {
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        mapView = MapView(context)
        // The MapView lifecycle starts here; onResume and onPause come from the companion, onPause
        // and onDestroy from dispose.
        mapView.onCreate(null)
        val aMap = mapView.map
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.mapType = AMap.MAP_TYPE_NORMAL
        geocodeSearch = GeocodeSearch(context)
        geocodeSearch.setOnGeocodeSearchListener(this)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "update" -> {
                    // A non-map argument is rejected with a localized error and leaves the current
                    // params untouched.
                    val update = call.arguments as? Map<*, *>
                    if (update == null) {
                        result.error(
                            "invalid_map_update",
                            NativeAppLocalization.text(
                                applicationContext,
                                "error.mapUpdateInvalid"
                            ),
                            null
                        )
                        return@setMethodCallHandler
                    }
                    // Entries with non-String keys are dropped, and the result replaces the old
                    // params entirely rather than merging into them.
                    params = update.entries
                        .filter { it.key is String }
                        .associate { it.key as String to it.value }
                    render(mapView.map, params)
                    result.success(null)
                }
                "convertCoordinate" -> {
                    // Uses the same validation and conversion as rendering, so out-of-range
                    // values, an unknown coordinateSystem or a failed conversion all give
                    // invalid_coordinate.
                    val coordinate = (call.arguments as? Map<*, *>)?.let { point(it) }
                    if (coordinate == null) {
                        result.error(
                            "invalid_coordinate",
                            NativeAppLocalization.text(
                                applicationContext,
                                "error.coordinateInvalid"
                            ),
                            null
                        )
                    } else {
                        result.success(
                            mapOf(
                                "latitude" to coordinate.latitude,
                                "longitude" to coordinate.longitude
                            )
                        )
                    }
                }
                else -> result.notImplemented()
            }
        }
        // Registering before the resume check lets a view created while the host is already
        // resumed start resumed instead of waiting for the next onHostResume.
        activeViews.add(this)
        if (hostResumed) {
            mapView.onResume()
        }
        // The first render passes emitAddress = false, so creating the view never starts an
        // address lookup.
        render(mapView.map, initialParams, emitAddress = false)
    }

    override fun getView(): View = mapView

    override fun dispose() {
        // Detaching the handler first stops later update calls from drawing onto a destroyed map.
        methodChannel.setMethodCallHandler(null)
        activeViews.remove(this)
        mapView.onPause()
        mapView.onDestroy()
    }

    /**
     * Redraws everything from one params map. If latest is missing or its coordinate is invalid,
     * the early returns happen before clear(), so the previous overlays stay on screen.
     */
    private fun render(
        map: AMap,
        data: Map<String, Any?>,
        emitAddress: Boolean = true
    ) {
        val latest = data["latest"] as? Map<*, *> ?: return
        val target = point(latest) ?: return
        // A missing id becomes an empty string, which requestAddress treats as no lookup.
        val pointId = latest["id"]?.toString().orEmpty()
        currentPointId = pointId
        currentTarget = target
        // Reset before clear() so the field never points at a removed marker; it is reassigned
        // once the new marker is added.
        latestMarker = null
        map.clear()

        val rawHistory = data["history"] as? List<*>
        // History entries that are not maps or fail point() are dropped silently, shortening the
        // track instead of failing the render.
        val points = rawHistory
            ?.mapNotNull { it as? Map<*, *> }
            ?.mapNotNull { point(it) }
            .orEmpty()
        // A polyline needs at least two points; a single position is shown only by the marker.
        if (points.size > 1) {
            map.addPolyline(
                PolylineOptions()
                    .addAll(points)
                    .width(12f)
                    .color(0xAA1E7965.toInt())
            )
        }

        (data["geofences"] as? List<*>)?.forEach { item ->
            val fence = item as? Map<*, *> ?: return@forEach
            // Only a Boolean true enables a fence; a missing value, false or the string "true" all
            // skip it.
            if (fence["enabled"] != true) {
                return@forEach
            }
            val center = point(fence) ?: return@forEach
            // Fences without a numeric radiusM are skipped.
            val radius = (fence["radiusM"] as? Number)?.toDouble() ?: return@forEach
            map.addCircle(
                CircleOptions()
                    .center(center)
                    .radius(radius)
                    .strokeWidth(3f)
                    .strokeColor(0x991E7965.toInt())
                    .fillColor(0x221E7965)
            )
        }

        // Falls back to a fixed default title when none is given.
        latestMarker = map.addMarker(
            MarkerOptions()
                .position(target)
                .title(data["title"]?.toString() ?: "亲友")
        )
        // A missing id counts as 0, and the camera moves only when the id differs from the last
        // one seen. Ids 0, 0, 1 move it on the first and third renders only, so Flutter re-centers
        // by changing the id while plain updates keep the user's pan.
        val recenterId = (data["recenterRequestId"] as? Number)?.toLong() ?: 0L
        if (lastRecenterRequestId != recenterId) {
            lastRecenterRequestId = recenterId
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15f))
        }
        if (emitAddress) {
            requestAddress(pointId, target)
        }
    }

    // WGS84/GPS coordinates are converted to AMap's GCJ-02; unknown systems are rejected.
    private fun point(raw: Map<*, *>): LatLng? {
        // A missing or non-numeric latitude or longitude yields null.
        val latitude = (raw["latitude"] as? Number)?.toDouble() ?: return null
        val longitude = (raw["longitude"] as? Number)?.toDouble() ?: return null
        if (!latitude.isFinite() || !longitude.isFinite()) {
            return null
        }
        // Latitude 91 or longitude -181, for example, returns null before any conversion.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return null
        }
        val source = LatLng(latitude, longitude)
        // Matching is case-insensitive, so "gcj-02" is accepted, and a missing coordinateSystem is
        // treated as WGS84.
        return when (raw["coordinateSystem"]?.toString()?.uppercase(Locale.ROOT) ?: "WGS84") {
            "GCJ-02", "GCJ02", "AMAP" -> source
            "WGS84", "GPS" -> convertGpsToAmap(source)
            else -> null
        }
    }

    /**
     * Returns the point unchanged when isAMapDataAvailable reports false, and null if the
     * converter throws, which makes point() reject the coordinate.
     */
    private fun convertGpsToAmap(source: LatLng): LatLng? {
        if (!CoordinateConverter.isAMapDataAvailable(source.latitude, source.longitude)) {
            return source
        }
        return runCatching {
            CoordinateConverter(applicationContext)
                .from(CoordinateConverter.CoordType.GPS)
                .coord(source)
                .convert()
        }.getOrNull()
    }

    private fun requestAddress(pointId: String, target: LatLng) {
        if (pointId.isBlank()) {
            return
        }
        val distance = lastResolvedCoordinate?.distanceTo(target)
        // Cache hit: a point within 100 m of the last resolved one reuses its text without a
        // lookup. Moving 0.001° of latitude is about 111 m, which exceeds the limit and falls
        // through to a new request.
        if (lastAddress != null && distance != null && distance < MIN_GEOCODE_DISTANCE_METERS) {
            emitAddress(pointId, lastAddress ?: "")
            return
        }
        // Only one lookup runs at a time; a request arriving meanwhile is dropped, not queued.
        if (geocodeInFlight) {
            return
        }
        val now = System.currentTimeMillis()
        // With the last request at 10,000 ms and now at 50,000 ms, the 40,000 ms gap is under
        // 60,000, so nothing is requested.
        if (lastGeocodeRequestAt != 0L && now - lastGeocodeRequestAt < GEOCODE_INTERVAL_MS) {
            return
        }
        // The pending fields are set before the asynchronous call so the callback can match its
        // result to this point.
        lastGeocodeRequestAt = now
        pendingPointId = pointId
        pendingCoordinate = target
        geocodeInFlight = true
        val requestResult = runCatching {
            geocodeSearch.getFromLocationAsyn(
                RegeocodeQuery(
                    LatLonPoint(target.latitude, target.longitude),
                    200f,
                    GeocodeSearch.AMAP
                )
            )
        }
        // If starting the search throws, the in-flight flag is reset and an empty address is sent,
        // but only while this point is still current.
        if (requestResult.isFailure) {
            geocodeInFlight = false
            if (currentPointId == pointId) {
                emitAddress(pointId, "")
            }
        }
    }

    /**
     * Called when the reverse lookup finishes; a callback with no pending request is ignored.
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
        val pointId = pendingPointId ?: return
        val coordinate = pendingCoordinate
        pendingPointId = null
        pendingCoordinate = null
        geocodeInFlight = false
        val address = result?.regeocodeAddress
        // Joins the first POI title and the formatted address with " · ", leaving out the
        // formatted part when it equals the title; a failed code or null address gives an empty
        // string.
        val text = if (code == AMapException.CODE_AMAP_SUCCESS && address != null) {
            val place = address.pois?.firstOrNull()?.title?.trim().orEmpty()
            val formatted = address.formatAddress?.trim().orEmpty()
            buildList {
                if (place.isNotEmpty()) {
                    add(place)
                }
                if (formatted.isNotEmpty() && !contains(formatted)) {
                    add(formatted)
                }
            }.joinToString(" · ")
        } else {
            ""
        }
        // Only non-empty results update the distance cache, so a failure keeps the previous
        // address.
        if (text.isNotEmpty() && coordinate != null) {
            lastResolvedCoordinate = coordinate
            lastAddress = text
        }
        // A result for the point still on screen is sent even when empty, so Flutter learns the
        // lookup ended.
        if (currentPointId == pointId) {
            emitAddress(pointId, text)
            return
        }
        // A stale result is still reused when the current point is close to the resolved one.
        val target = currentTarget
        if (
            text.isNotEmpty() &&
            target != null &&
            coordinate != null &&
            coordinate.distanceTo(target) < MIN_GEOCODE_DISTANCE_METERS
        ) {
            // Sent under the current point's id, since the stale id no longer matches what is
            // shown.
            emitAddress(currentPointId, text)
        }
    }

    /**
     * Forward-geocoding results are ignored; this class only issues reverse lookups.
     */
    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) = Unit

    private fun emitAddress(pointId: String, text: String) {
        // Posted to the main looper, so the channel call and the marker update run on the main
        // thread whichever thread calls this.
        Handler(Looper.getMainLooper()).post {
            methodChannel.invokeMethod(
                "onAddress",
                mapOf("pointId" to pointId, "address" to text)
            )
            // The check runs when the posted block executes, so an address for a point replaced in
            // the meantime still reaches Flutter but does not label the new marker; blank text
            // clears the snippet.
            if (currentPointId == pointId) {
                latestMarker?.snippet = text.ifBlank { null }
            }
        }
    }

    // Haversine distance in meters.
    private fun LatLng.distanceTo(other: LatLng): Double {
        val earthRadius = 6_371_000.0
        val lat1 = Math.toRadians(latitude)
        val lat2 = Math.toRadians(other.latitude)
        val deltaLat = lat2 - lat1
        val deltaLng = Math.toRadians(other.longitude - longitude)
        val a = sin(deltaLat / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(deltaLng / 2).let { it * it }
        // The result is in meters and is only compared against the 100 m threshold.
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
