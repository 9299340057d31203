package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/** Place suggestions for a typed address. */
class AutocompleteResponse(val predictions: List<Prediction> = emptyList())
