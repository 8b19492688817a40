package com.cs.beam.db.common

/**
 * One logged outside call: the URL, the HTTP method, the request body and the response body or
 * error.
 */
class LogsEntity(
    var url: String = "",
    var requestType: String = "",
    var request: String = "",
    var response: String = ""
)
