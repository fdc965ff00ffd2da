// Stand-in for Google Play services' ApiException: a failed call with its status code.
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int) : Exception("Google API call failed with status code $statusCode")
