// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.webserver

class HttpStatusCodeException(val statusCode: Int, message: String) : Exception(message)
