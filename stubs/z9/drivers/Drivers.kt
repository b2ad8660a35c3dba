// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.drivers

import z9.daemon.Z9DaemonGlobals
import z9.db.SessionHolder
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door

/** What the daemon calls on a driver that it has loaded by class name. */
abstract class DriverBase {
  abstract fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)
  abstract fun stop()
  abstract fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?)
  abstract fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door)
  abstract fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams)

  companion object {
    fun logPrefix(door: Door) = "[Door unid=${door.unid} ${door.name}] "
  }
}

class CommOfflineReasonException(val reason: CommOfflineReason, message: String, cause: Throwable? = null) : Exception(message, cause)

class DoorOfflineException(message: String) : Exception(message)

class SkipDomainObjectException(message: String) : Exception(message)

class UnconvertableDomainObjectException(message: String) : Exception(message)
