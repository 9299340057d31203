package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/** One place suggestion: its text and the id that gives its location. */
class Prediction(val placeId: String = "", val description: String = "")
