/*
 * End-to-end tests of the TANLock driver against TanLockStandIn. Each test saves a door pointing
 * at the lock, starts the driver, then polls with until for the database or the lock to reach the
 * expected state. They cover log polling into access evts, device state from the lock's info,
 * momentary unlock, reboot and the software update steps.
 */
package z9.drivers.fath.tanlock

import java.io.File
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.daemon.Z9DaemonGlobals
import z9.daemon.startDriver
import z9.db.SessionHolder
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.DevAspect
import z9.om.evt.EvtCode
import z9.om.softwareupdate.SoftwareUpdate

class TanLockActionsTest : TanLockTestBase() {

  /**
   * Wraps the transaction's Session in a SessionHolder for the driver's action methods.
   */
  private fun <T> action(call: (SessionHolder) -> T) = tx { call(SessionHolder(it)) }

  @Test
  fun `cards presented become access evts with door, cred, card data, time and sqn, over pages and across a restart without duplicates, and a log that fails takes the door offline`() {
    // Nine unknown cards are presented before the driver starts. Each present logs a medium input
    // and then a denial, which makes 18 entries, so the denials have sqn 2, 4, …, 18.
    for (i in 1..9) lock.present("unknown$i")
    val door = door()
    val cred = cred(holder("Hal"), "4242", door)
    runDriver()
    until("9 denied evts from two pages of the log") { evts(door, EvtCode.DOOR_ACCESS_DENIED).size == 9 }
    val denied = evts(door, EvtCode.DOOR_ACCESS_DENIED)
    // Each denial carries the card from the medium input before it, and its seqNo is its own sqn,
    // 2*i.
    assertEquals((1..9).map { "unknown$it" to (2L * it) }, denied.map { it.data to it.seqNo })
    // No cred has an unknown card number, so no cred is linked.
    assertNull(denied[0].evtCredRef)
    // The medium must be on the lock first, or presenting 4242 would be denied.
    until("medium on the lock") { media().size == 1 }
    lock.present("4242")
    until("granted evt") { evts(door, EvtCode.DOOR_ACCESS_GRANTED).size == 1 }
    val granted = evts(door, EvtCode.DOOR_ACCESS_GRANTED).single()
    // sqn 20: entry 19 is the medium input and entry 20 is the grant.
    assertEquals(listOf("4242", 20L, cred.unid), listOf(granted.data, granted.seqNo, granted.evtCredRef))
    // TanLockStandIn's clock counts from 0 until it is set, so a date within 20 s of now shows the
    // driver set it.
    assertTrue(Math.abs(granted.date!!.time - System.currentTimeMillis()) < 20000)
    driver.stop()
    // A new driver on the same database must carry on after sqn 20 without replaying the earlier
    // entries.
    driver = startDriver(Z9DaemonGlobals(config, db))
    lock.present("4242")
    until("second granted evt") { evts(door, EvtCode.DOOR_ACCESS_GRANTED).size == 2 }
    // The wait gives late duplicate evts time to appear before the counts are checked.
    Thread.sleep(6000)
    assertEquals(2, evts(door, EvtCode.DOOR_ACCESS_GRANTED).size)
    assertEquals(9, evts(door, EvtCode.DOOR_ACCESS_DENIED).size)
    // With logFails set, GET log answers 503.
    lock.logFails = true
    until("offline while the log fails") { !online(door) }
    lock.logFails = false
    lock.present("4242")
    until("third granted evt, online again") { evts(door, EvtCode.DOOR_ACCESS_GRANTED).size == 3 && online(door) }
  }

  @Test
  fun `MAC address, serial number, unlocked and handle state are recorded`() {
    val door = door()
    runDriver()
    until("device state") { state(door, DevAspect.MAC_ADDRESS)?.data == "00:1b:2c:3d:4e:5f" && state(door, DevAspect.DOOR_UNLOCKED)?.state == "INACTIVE" }
    assertEquals("TL-0001", state(door, DevAspect.SERIAL_NUMBER)?.data)
    assertEquals("INACTIVE", state(door, DevAspect.DOOR_OPEN)?.state)
    lock.handleOpen = true
    until("handle open") { state(door, DevAspect.DOOR_OPEN)?.state == "ACTIVE" }
  }

  @Test
  fun `momentary unlock opens the lock, which is recorded as unlocked, and for an offline door it only logs`() {
    val door = door()
    // With the wrong password the lock answers 401, so this door stays offline although it uses
    // the same port.
    val offline = door { password = "wrong" }
    runDriver()
    until("online") { online(door) }
    // Both unlocks reach the same lock. opened staying at 1 later shows that the offline door's
    // unlock was never sent.
    action { driver.doorMomentaryUnlock_singleDev(it, offline, null) }
    action { driver.doorMomentaryUnlock_singleDev(it, door, null) }
    until("opened") { lock.opened == 1 }
    // TanLockStandIn reports the lock as unlocked only for 5 s after an open, so a long deadline
    // could miss it.
    until("unlocked", 8) { state(door, DevAspect.DOOR_UNLOCKED)?.state == "ACTIVE" }
    Thread.sleep(1000)
    assertEquals(1, lock.opened)
  }

  @Test
  fun `reboot reboots the lock and the door comes back online`() {
    val door = door()
    runDriver()
    until("online") { online(door) }
    action { driver.doorReboot_singleDev(it, door) }
    until("rebooted") { lock.reboots == 1 }
    // The lock answers 503 for 2 s after a reboot, so after this sleep, online means the door came
    // back, not that its state was merely left over.
    Thread.sleep(2500)
    until("online after the reboot") { online(door) }
  }

  @Test
  fun `software update uploads, upgrades, reboots, confirms and reports the new version`(@TempDir dir: File) {
    config.softwareUpdateConfig.softwareUpdatePath = dir.path
    // The file's content is the version: after an upgrade, TanLockStandIn's reboot takes the
    // trimmed file content as its version.
    File(dir, "tanlock-2.0.0.bin").writeText("2.0.0\n")
    val door = door()
    runDriver()
    until("online") { online(door) }
    action { driver.doorSoftwareUpdate_singleDev(it, door, update("tanlock-2.0.0.bin")) }
    until("update active") { state(door, DevAspect.SOFTWARE_UPDATE)?.state == "ACTIVE" }
    until("update done", 60) { state(door, DevAspect.SOFTWARE_UPDATE)?.state == "INACTIVE" }
    // A reboot sets runningConfirmed to false, so true here shows that the confirm step ran after
    // the reboot.
    assertEquals(listOf("2.0.0", true), listOf(lock.version, lock.runningConfirmed))
    assertEquals("2.0.0", state(door, DevAspect.SOFTWARE_VERSION)?.data)
    assertEquals("tanlock-2.0.0.bin", evts(door, EvtCode.SOFTWARE_UPDATE).single().data)
  }

  @Test
  fun `software update uploads nothing for a missing file or a lock whose running firmware is not confirmed`(@TempDir dir: File) {
    config.softwareUpdateConfig.softwareUpdatePath = dir.path
    File(dir, "tanlock-2.0.0.bin").writeText("2.0.0\n")
    // With the running firmware unconfirmed, the second update must not upload.
    lock.runningConfirmed = false
    val door = door()
    runDriver()
    until("online") { online(door) }
    action { driver.doorSoftwareUpdate_singleDev(it, door, update("missing.bin")) }
    action { driver.doorSoftwareUpdate_singleDev(it, door, update("tanlock-2.0.0.bin")) }
    // This unlock is queued after both updates, so opened == 1 marks them as handled, provided
    // actions run in order.
    action { driver.doorMomentaryUnlock_singleDev(it, door, null) }
    until("the actions after them done") { lock.opened == 1 }
    // A null firmwareFile shows nothing was uploaded.
    assertNull(lock.firmwareFile)
    assertEquals("1.0.0", lock.version)
  }

  private fun update(filename: String) = SoftwareUpdateDevActionParams(SoftwareUpdate().also { it.name = "TANLock"; it.filename = filename })
}
