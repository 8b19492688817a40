package com.cs.beam.core.constants

import org.springframework.http.HttpStatusCode

/**
 * A failed service call with its HTTP status; a 5xx status makes DefaultHttpClient retry.
 */
class ServiceException(val statusCode: HttpStatusCode) : RuntimeException("Service call failed with status $statusCode")
