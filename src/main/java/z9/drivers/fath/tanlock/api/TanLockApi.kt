/*
 * Exposes each TANLock REST endpoint as a typed call. call serialises an optional body to JSON
 * with Jackson, send builds the request with Basic auth and a 10 s timeout on the shared
 * HttpClient, and call reads the reply bytes back into the reified return type. Every request goes
 * through send, which turns any status outside 200–299 into HttpStatusCodeException;
 * nullIfNotFound turns only a 404 into null. One mapper serves all instances and ignores unknown
 * JSON properties, so extra fields in a reply do not fail parsing.
 */
package z9.drivers.fath.tanlock.api

import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Path
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import z9.drivers.apisync.TunnelableAddress
import z9.drivers.fath.tanlock.api.om.Firmware
import z9.drivers.fath.tanlock.api.om.Info
import z9.drivers.fath.tanlock.api.om.LogList
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.api.om.Version
import z9.webserver.HttpStatusCodeException

/**
 * The TANLock REST API: JSON over HTTP(S) with Basic auth, one call a member. An answer outside 2xx throws
 * HttpStatusCodeException. trustAllCerts trusts any certificate and skips the host-name check.
 */
class TanLockApi(private val baseUrl: String, username: String, password: String, trustAllCerts: Boolean, private val logPrefix: String,
                 parsedAddress: TunnelableAddress, devicePort: Int?, scheme: String) {
  /**
   * This is built once and sent on every request. For example, "admin:secret" encodes as
   * YWRtaW46c2VjcmV0.
   */
  private val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
  /**
   * The 5 s timeout covers only opening a connection; send also gives each request 10 s in total.
   */
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).apply {
    if (trustAllCerts) sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) })
  }.build()

  /**
   * These are getters, not stored values, so each read sends a new request.
   */
  val version: Version get() = call("GET", "/api/version")
  val time: Time get() = call("GET", "/api/time")
  val firmware: Firmware get() = call("GET", "/api/firmware")

  fun putTime(time: Time): Time = call("PUT", "/api/time", time)
  fun getTamLegic(): TamLegic = call("GET", "/api/tam/legic")
  fun putTamLegic(tamLegic: TamLegic): TamLegic = call("PUT", "/api/tam/legic", tamLegic)
  fun getTamLegicLoopApp(): TamLegicLoopApp = call("GET", "/api/tam/legic/loopapp")
  fun putTamLegicLoopApp(tamLegicLoopApp: TamLegicLoopApp): TamLegicLoopApp = call("PUT", "/api/tam/legic/loopapp", tamLegicLoopApp)
  /**
   * sqn and pagesize go into the query string unchanged.
   */
  fun getLog(sqn: Int, pagesize: Int): LogList = call("GET", "/api/log?sqn=$sqn&pagesize=$pagesize")
  fun getInfo(): Info = call("GET", "/api/info")
  /**
   * These calls use send, not call, so the reply is not parsed, and an empty or non-JSON body does
   * not fail.
   */
  fun reboot() { send("POST", "/api/reboot") }
  /**
   * BodyPublishers.ofFile throws FileNotFoundException at once for a path that does not exist. The
   * Content-Type is still application/json, because send sets that header on every request.
   */
  fun putFirmware(path: String) { send("PUT", "/api/firmware", BodyPublishers.ofFile(Path.of(path))) }
  fun postFirmwareUpgrade() { send("POST", "/api/firmware/upgrade") }
  fun postFirmwareConfirm() { send("POST", "/api/firmware/confirm") }
  /**
   * The result is true only when the reply holds "open": true; a missing key, null or false all
   * give false.
   */
  fun lockOpen(): Boolean = call<Map<String, Boolean>>("POST", "/api/lock/open")["open"] == true

  /** pages of 1000, by id */
  fun getUsers(page: Int): List<User> = call("GET", "/api/user?page=$page")
  fun getMediums(page: Int): List<Medium> = call("GET", "/api/medium?page=$page")
  fun getUserIds(): List<Int> = call("GET", "/api/user/ids")
  fun getMediumIds(): List<Int> = call("GET", "/api/medium/ids")
  /**
   * A missing user gives null instead of an exception; every other failing status still throws.
   */
  fun getUser(id: Int): User? = nullIfNotFound { call("GET", "/api/user/$id") }
  fun getMedium(id: Int): Medium? = nullIfNotFound { call("GET", "/api/medium/$id") }
  fun postUser(user: User): User = call("POST", "/api/user", user)
  fun postMedium(medium: Medium): Medium = call("POST", "/api/medium", medium)
  fun deleteUser(id: Int) { send("DELETE", "/api/user/$id") }
  fun deleteMedium(id: Int) { send("DELETE", "/api/medium/$id") }

  /**
   * reified lets Jackson read into the declared return type, such as List<User> for getUsers. With
   * no body, noBody() is sent.
   */
  private inline fun <reified T> call(method: String, path: String, body: Any? = null): T =
    mapper.readValue(send(method, path, if (body == null) BodyPublishers.noBody() else BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body))))

  private fun send(method: String, path: String, body: HttpRequest.BodyPublisher = BodyPublishers.noBody()): ByteArray {
    val request = HttpRequest.newBuilder(URI(baseUrl + path)).timeout(Duration.ofSeconds(10))
      .header("Authorization", authorization).header("Content-Type", "application/json").method(method, body).build()
    // This blocks the calling thread. A timeout or connection failure throws an IOException
    // subtype, not HttpStatusCodeException.
    val response = client.send(request, BodyHandlers.ofByteArray())
    // HttpClient follows no redirects by default, so a 3xx reply throws here as well.
    if (response.statusCode() !in 200..299) {
      throw HttpStatusCodeException(response.statusCode(), "${logPrefix}$method $path: HTTP ${response.statusCode()}")
    }
    return response.body()
  }

  /**
   * Because this is inline, each lambda's call resolves its reified type at the caller.
   */
  private inline fun <T> nullIfNotFound(get: () -> T): T? = try {
    get()
  } catch (e: HttpStatusCodeException) {
    if (e.statusCode != 404) throw e
    null
  }

  private object TrustAll : X509ExtendedTrustManager() {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
  }

  companion object {
    /**
     * Jackson's ObjectMapper can be shared across threads once configured, so all instances use
     * this one.
     */
    private val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
