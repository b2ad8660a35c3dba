/*
 * Holds per-door extra state: the TanLockDoorDevModConfig, the lock's software version and board,
 * and a map from Log entries to Evts.
 */
package z9.drivers.fath.tanlock

import z9.drivers.fath.tanlock.api.om.Log
import z9.om.dev.types.TanLockDoorDevModConfig
import z9.om.evt.Evt

class TanLockDoorStateExtension {
  var tanLockDoorDevModConfig = TanLockDoorDevModConfig()
  var softwareVersion: String? = null
  var board: String? = null
  val savedLogsCache: MutableMap<Log, Evt> = HashMap()
}
