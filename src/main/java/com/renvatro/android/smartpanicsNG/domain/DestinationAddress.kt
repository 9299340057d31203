package com.renvatro.android.smartpanicsNG.domain

/** A favourite "on my way" destination, stored by the app (Gson). */
class DestinationAddress(var id: Int, var name: String, val longitude: Double, val latitude: Double, val address: String?)
