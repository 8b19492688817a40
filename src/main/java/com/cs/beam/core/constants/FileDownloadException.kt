package com.cs.beam.core.constants

/**
 * A file download that failed; the cause tells why.
 */
class FileDownloadException(cause: Throwable) : RuntimeException(cause)
