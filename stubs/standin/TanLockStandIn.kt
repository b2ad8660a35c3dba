// Stand-in for a TANLock network rack lock, not its firmware: its REST API, with users, media, log, clock and
// sensors held in memory, on the JDK's HTTP(S) server. Besides, with no auth, POST /stub/medium?data=D (a card is
// presented) and POST /stub/handle?open=true|false (the handle is opened or closed).
package standin

import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.TreeMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import z9.drivers.fath.tanlock.api.om.Firmware
import z9.drivers.fath.tanlock.api.om.Info
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.LogList
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.api.om.Version

/** Port 0 takes a free one. HTTPS with the self-signed key beside this file (or in the keystore given), or HTTP. */
class TanLockStandIn(port: Int, username: String, password: String, http: Boolean = false, private val keystore: String = KEYSTORE) {
  val users = TreeMap<Int, User>()
  val media = TreeMap<Int, Medium>()
  val log = ArrayList<Log>()
  /** lock time minus epoch seconds; the unset clock counts from 0 */
  var clockOffset = -System.currentTimeMillis() / 1000
  var clockSet = false
  var tamLegic = TamLegic(false)
  var tamLegicLoopApp = TamLegicLoopApp(false)
  var version = "1.0.0"
  var runningConfirmed = true
  var firmwareFile: ByteArray? = null
  var reboots = 0
  var opened = 0
  var handleOpen = false
  var logFails = false
  private var upgradeStarted = false
  private var openUntil = 0L
  private var unavailableUntil = 0L
  private var nextId = 1
  private val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
  private val mapper = jacksonObjectMapper()
  private val server = InetSocketAddress(InetAddress.getLoopbackAddress(), port).let { address ->
    if (http) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
  }.apply {
    createContext("/") { exchange -> answer(exchange) }
    start()
  }
  val port get() = server.address.port

  fun stop() = server.stop(0)

  private fun sslContext() = SSLContext.getInstance("TLS").apply {
    val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASSWORD) } }
    init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, PASSWORD) }.keyManagers, null, null)
  }

  @Synchronized
  private fun answer(exchange: HttpExchange) {
    val (status, body) = try {
      route(exchange)
    } catch (e: Exception) {
      400 to mapOf("error" to e.toString())
    }
    val bytes = mapper.writeValueAsBytes(body)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(exchange: HttpExchange): Pair<Int, Any?> {
    val now = System.currentTimeMillis()
    val path = exchange.requestURI.path.trim('/').split('/')
    val query = exchange.requestURI.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=') } ?: emptyMap()
    val body = exchange.requestBody.readBytes()
    if (path[0] == "stub") {
      if (path[1] == "medium") return 200 to present(query.getValue("data"))
      handleOpen = query["open"] == "true"
      return 200 to handleOpen
    }
    if (now < unavailableUntil) return 503 to null
    if (exchange.requestHeaders.getFirst("Authorization") != authorization) return 401 to null
    val page = query["page"]?.toInt() ?: 0
    return when (exchange.requestMethod + " " + path.drop(1).joinToString("/")) {
      "GET version" -> 200 to Version(version, BOARD)
      "GET time" -> 200 to Time((now / 1000 + clockOffset).toInt(), clockSet)
      "PUT time" -> {
        clockOffset = mapper.readValue<Time>(body).time - now / 1000
        clockSet = true
        200 to Time((now / 1000 + clockOffset).toInt(), clockSet)
      }
      "GET tam/legic" -> 200 to tamLegic
      "PUT tam/legic" -> 200 to mapper.readValue<TamLegic>(body).also { tamLegic = it }
      "GET tam/legic/loopapp" -> 200 to tamLegicLoopApp
      "PUT tam/legic/loopapp" -> 200 to mapper.readValue<TamLegicLoopApp>(body).also { tamLegicLoopApp = it }
      "GET log" -> {
        if (logFails) return 503 to null
        val pagesize = query.getValue("pagesize").toInt()
        200 to LogList(log.size, pagesize, log.filter { it.sqn >= query.getValue("sqn").toInt() }.take(pagesize))
      }
      "GET info" -> 200 to Info(Info.Network("00:1b:2c:3d:4e:5f"), Info.Device("TL-0001"), Info.Sensor(now >= openUntil, handleOpen))
      "POST lock/open" -> {
        open(now)
        200 to mapOf("open" to true)
      }
      "POST reboot" -> {
        unavailableUntil = now + 2000
        reboots++
        if (upgradeStarted) {
          version = String(firmwareFile!!).trim()
          runningConfirmed = false
          upgradeStarted = false
        }
        200 to null
      }
      "GET firmware" -> 200 to Firmware(version, runningConfirmed)
      "PUT firmware" -> {
        firmwareFile = body
        200 to Firmware(version, runningConfirmed)
      }
      "POST firmware/upgrade" -> {
        if (firmwareFile == null) return 400 to null
        upgradeStarted = true
        200 to Firmware(version, runningConfirmed)
      }
      "POST firmware/confirm" -> {
        runningConfirmed = true
        200 to Firmware(version, runningConfirmed)
      }
      "GET user" -> 200 to users.values.drop(page * 1000).take(1000)
      "GET medium" -> 200 to media.values.drop(page * 1000).take(1000)
      "GET user/ids" -> 200 to users.keys.take(1000)
      "GET medium/ids" -> 200 to media.keys.take(1000)
      "POST user" -> {
        val user = mapper.readValue<User>(body)
        if (user.name.isBlank()) return 400 to null
        200 to user.copy(id = nextId++).also { users[it.id!!] = it }
      }
      "POST medium" -> {
        val medium = mapper.readValue<Medium>(body)
        if (medium.data.isBlank() || media.values.any { it.data == medium.data } || medium.userId !in users) return 400 to null
        200 to medium.copy(id = nextId++).also { media[it.id!!] = it }
      }
      else -> {
        val objects = mapOf("user" to users, "medium" to media)[path[1]] ?: return 404 to null
        val id = path[2].toInt()
        when (exchange.requestMethod) {
          "GET" -> objects[id]?.let { 200 to it } ?: (404 to null)
          "DELETE" -> if (objects.remove(id) != null) 200 to null else 400 to null
          else -> 404 to null
        }
      }
    }
  }

  private fun open(now: Long) {
    openUntil = now + 5000
    opened++
  }

  /** Logs the medium input, then whether access is granted: a medium holds the card data and its user is active. */
  @Synchronized
  fun present(data: String): Boolean {
    val now = System.currentTimeMillis()
    val time = (now / 1000 + clockOffset).toInt()
    log.add(Log(log.size + 1, time, LogName.MEDIUM_INPUT.code, data, null, null))
    val medium = media.values.firstOrNull { it.data == data }
    val granted = medium != null && users[medium.userId]?.active == true
    log.add(Log(log.size + 1, time, (if (granted) LogName.ACCESS_GRANTED else LogName.ACCESS_DENIED).code, null, medium?.userId, medium?.id))
    if (granted) open(now)
    return granted
  }

  companion object {
    const val KEYSTORE = "stubs/standin/tanlock-standin.p12"
    private val PASSWORD = "standin".toCharArray()
    private const val BOARD = "TANLock 4"
  }
}

/** Args: port, username, password, and --http to serve HTTP. */
fun main(args: Array<String>) {
  val http = "--http" in args
  val lock = TanLockStandIn(args[0].toInt(), args[1], args[2], http)
  println("TANLock stand-in listening on ${if (http) "http" else "https"}://localhost:${lock.port}")
}
