package ru.garveto.next.data

import java.io.IOException

/**
 * A non-2xx answer from the server: [code] is the HTTP status, [message] the server's "detail"
 * text (or "HTTP <code>"). It is an IOException, so callers that catch IOException also see it;
 * AppGraph catches it first to tell the codes apart.
 */
class ApiException(val code: Int, message: String) : IOException(message)
