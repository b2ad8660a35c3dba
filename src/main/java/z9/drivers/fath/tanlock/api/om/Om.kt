/*
 * Data classes that mirror the JSON bodies of the TANLock API, which Jackson writes and reads in
 * TanLockApi; property names follow the JSON keys. A null id means the lock has not assigned one
 * yet, as in the bodies posted to create a user or medium. Data-class equality covers every field,
 * which matters wherever a Log serves as a map key.
 */
package z9.drivers.fath.tanlock.api.om

data class User(val id: Int?, val name: String, val active: Boolean)

/** type 2: a card */
data class Medium(val id: Int?, val data: String, val userId: Int, val type: Int)

/** time: epoch seconds */
data class Time(val time: Int, val set: Boolean? = null)

data class Version(val version: String, val board: String)

/** data: the card data of a medium input */
data class Log(val sqn: Int, val time: Int, val name: String, val data: String?, val userId: Int?, val mediumId: Int?)

/**
 * code is the string found in Log.name, and Domain2TanLock matches on it.
 */
enum class LogName(val code: String) {
  MEDIUM_INPUT("medium_input"),
  ACCESS_GRANTED("access_granted"),
  ACCESS_DENIED("access_denied")
}

data class LogList(val total: Int, val pagesize: Int, val entries: List<Log>)

/** sensor.lock: true when locked; sensor.handle: true when open */
data class Info(val network: Network, val device: Device, val sensor: Sensor) {
  data class Network(val macaddr: String)
  data class Device(val serialno: String)
  data class Sensor(val lock: Boolean, val handle: Boolean)
}

data class Firmware(val version: String?, val runningConfirmed: Boolean?)

data class TamLegic(val enabled: Boolean)

data class TamLegicLoopApp(val enabled: Boolean)
