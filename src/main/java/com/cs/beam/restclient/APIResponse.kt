/*
 * Pairs an HTTP status code with an optional response body string, which defaults to null.
 */
package com.cs.beam.restclient

import org.springframework.http.HttpStatusCode

data class APIResponse(val httpStatus: HttpStatusCode,
                       val body: String? = null)
