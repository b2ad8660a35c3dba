/*
 * Tests of connecting to locks: placeholder controllers, HTTP versus HTTPS and certificate trust,
 * bad addresses and credentials, a lock that vanishes and comes back empty, clock setting, and TAM
 * LEGIC settings. Extra TanLockStandIn instances are stopped in finally, because the stop in
 * TanLockTestBase stops only lock.
 */
package z9.drivers.fath.tanlock

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import standin.TanLockStandIn
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.User
import z9.om.dev.DevMod
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.EvtCode
import z9.presentation.SoftwareVersion

class TanLockConnectTest : TanLockTestBase() {

  @Test
  fun `placeholder controllers present at start and inserted later get online, encrypted and the server's version`() {
    // One controller is saved before the driver starts and one after, so both startup and later
    // inserts are covered.
    val controllers = mutableListOf(save(Controller().also { it.devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER }))
    runDriver()
    controllers += save(Controller().also { it.devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER })
    for (controller in controllers) {
      until("controller ${controller.unid} online") { state(controller, DevAspect.COMM)?.state == "ONLINE" }
      assertEquals("ENCRYPTED", state(controller, DevAspect.COMM_ENCRYPTION)?.state)
      // A placeholder reports the server's own SoftwareVersion.VERSION, not a lock's version.
      assertEquals(SoftwareVersion.VERSION, state(controller, DevAspect.SOFTWARE_VERSION)?.data)
    }
  }

  @Test
  fun `connects over https by default and over http when encryption is disabled, but not to a lock whose certificate is not trusted`() {
    val httpsDoor = door()
    // Port 0 takes a free port, and http = true serves plain HTTP.
    val httpLock = TanLockStandIn(0, "admin", "secret", http = true)
    // This lock serves a certificate from another keystore, which the test expects the driver to
    // refuse.
    val untrustedLock = TanLockStandIn(0, "admin", "secret", keystore = "src/test/resources/untrusted.p12")
    try {
      val httpDoor = door { port = httpLock.port; disableEncryption = true }
      val untrustedDoor = door { port = untrustedLock.port }
      runDriver()
      until("both doors online") { online(httpsDoor) && online(httpDoor) }
      until("untrusted door offline") { state(untrustedDoor, DevAspect.COMM)?.state == "OFFLINE" }
      assertEquals("ENCRYPTED", state(httpsDoor, DevAspect.COMM_ENCRYPTION)?.state)
      assertEquals("UNENCRYPTED", state(httpDoor, DevAspect.COMM_ENCRYPTION)?.state)
      assertEquals("1.0.0", state(httpsDoor, DevAspect.SOFTWARE_VERSION)?.data)
      // EXTERNAL_0 holds the board from the lock's version reply.
      assertEquals("TANLock 4", state(httpsDoor, DevAspect.EXTERNAL_0)?.data)
      // Exactly one DOOR_ONLINE evt shows that the connection was not made again.
      assertEquals(1, evts(httpsDoor, EvtCode.DOOR_ONLINE).size)
    } finally {
      httpLock.stop()
      untrustedLock.stop()
    }
  }

  @Test
  fun `a blank address, missing credentials or a wrong password keep the door offline`() {
    val blankAddress = door { address = " " }
    val noPassword = door { password = null }
    val wrongPassword = door { password = "wrong" }
    runDriver()
    // The state's data names the reason: NETWORK for a blank address and AUTHENTICATION for a
    // missing password.
    until("offline with reasons") { state(blankAddress, DevAspect.COMM)?.data == "NETWORK" && state(noPassword, DevAspect.COMM)?.data == "AUTHENTICATION" }
    until("wrong password offline") { state(wrongPassword, DevAspect.COMM)?.state == "OFFLINE" }
    // The door must still be offline after later retries, not just at first.
    Thread.sleep(6000)
    assertFalse(online(wrongPassword))
  }

  @Test
  fun `a lock that stops answering takes the door offline, and back with lost users and media, it gets them again and loses its strays`() {
    val door = door()
    cred(holder("Dora"), "4711", door)
    runDriver()
    until("medium on the lock") { media().size == 1 }
    val port = lock.port
    lock.stop()
    until("offline") { state(door, DevAspect.COMM)?.state == "OFFLINE" }
    // The same port lets the door reach the new, empty lock, and assigning lock lets the AfterEach
    // stop it.
    lock = TanLockStandIn(port, "admin", "secret")
    // User 500 was never put on the lock by the host, so it must be removed.
    lock.users[500] = User(500, "Stray", true)
    until("user and medium sent again") { users().map { it.name } == listOf("Dora") && media().map { it.data } == listOf("4711") }
    assertTrue(online(door))
  }

  @Test
  fun `the lock's clock is set at connect when unset and on maintain when more than 5 s off`() {
    door()
    runDriver()
    until("clock set") { lock.clockSet }
    // The clock is one hour off; a later maintain must bring it back to within 5 s.
    lock.clockOffset += 3600
    until("clock corrected", 10) { Math.abs(lock.clockOffset) <= 5 }
  }

  @Test
  fun `TAM LEGIC settings are made equal to the door's config, and left alone when equal`() {
    // A PUT replaces the object, so assertSame later proves the loop app was never written.
    val loopApp = lock.tamLegicLoopApp
    door()
    runDriver()
    // The lock starts at TamLegic(false), so this waits for a PUT.
    until("TAM LEGIC synced") { lock.tamLegic == TamLegic(true) }
    assertSame(loopApp, lock.tamLegicLoopApp)
  }
}
