/*
 * A plain holder of a place's point and optional viewport. Every coordinate defaults to 0.0, so
 * missing values read as zero.
 */
package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/** Where a found place is: a point, and the area that shows it when it has one. */
class Geometry(val viewport: Viewport? = null, val location: Point = Point()) {
    class Viewport(val northeast: Point = Point(), val southwest: Point = Point())
    class Point(val latitude: Double = 0.0, val longitude: Double = 0.0)
}
