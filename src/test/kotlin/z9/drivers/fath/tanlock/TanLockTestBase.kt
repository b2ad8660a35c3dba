/*
 * Shared setup for the TANLock driver tests. Each instance gets its own in-memory H2 database, a
 * daemon config with four executor threads, and a TanLockStandIn on a free port. Helpers save
 * domain objects, read device state and evts back in new transactions, and poll conditions with
 * until. After each test, stop shuts down the driver, if one was started, and then the lock.
 */
package z9.drivers.fath.tanlock

import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.fail
import standin.TanLockStandIn
import z9.daemon.*
import z9.db.DbFacade
import z9.db.DevAspectState
import z9.drivers.DriverBase
import z9.om.DomainObj
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

/** As the daemon's main does: a DbFacade on in-memory H2, the driver loaded by class name and run, and a lock stand-in. */
abstract class TanLockTestBase {
  init { configureLogging() }
  /**
   * The shared counter gives each instance a fresh database name, test1, test2 and so on, and
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
   */
  val db = DbFacade("jdbc:h2:mem:test${++databases};DB_CLOSE_DELAY=-1")
  val config = DaemonConfig(TanLockDriverConfig(numExecutorThreads = 4))
  /**
   * This is a var so that a test can replace the lock, and port 0 takes a free port.
   */
  var lock = TanLockStandIn(0, "admin", "secret")
  lateinit var driver: DriverBase

  fun runDriver() {
    driver = startDriver(Z9DaemonGlobals(config, db))
  }

  @AfterEach
  fun stop() {
    // Tests that never call runDriver leave driver uninitialised.
    if (::driver.isInitialized) driver.stop()
    lock.stop()
  }

  fun <T> tx(work: (Session) -> T): T = db.inTransaction(work)

  fun <T : DomainObj> save(o: T): T = tx { it.save(o); o }

  /**
   * The object is reloaded by unid in the transaction's session, so the change is made to a
   * managed copy rather than to the test's detached instance.
   */
  fun <T : DomainObj> change(o: T, change: T.() -> Unit) = tx { it.get(o.javaClass, o.unid).change() }

  /**
   * The door takes lock's port at save time.
   */
  fun door(setup: Door.() -> Unit = {}) = save(Door().apply {
    name = "Rack"; devMod = DevMod.DOOR_FATH_TANLOCK; address = "localhost"; port = lock.port; username = "admin"; password = "secret"
    setup()
  })

  fun holder(name: String) = save(CredHolder().also { it.name = name })

  /** A cred of the holder, with a door-access priv for the door unless it is null. */
  fun cred(holder: CredHolder, cardNum: String, door: Door?) = save(Cred().apply {
    this.cardNum = cardNum; credHolder = holder
    if (door != null) privs.add(save(DoorAccessPriv().also { it.door = door }))
  })

  /**
   * This gives null when no state row exists yet.
   */
  fun state(dev: DomainObj, aspect: DevAspect): DevAspectState? = tx {
    it.createQuery("from DevAspectState where devUnid = :dev and aspect = :aspect", DevAspectState::class.java)
      .setParameter("dev", dev.unid).setParameter("aspect", aspect).uniqueResult()
  }

  /**
   * TanLockStandIn's answer and present are synchronized on the same object, so this copy is never
   * taken in the middle of a request.
   */
  fun users() = synchronized(lock) { lock.users.values.toList() }

  fun media() = synchronized(lock) { lock.media.values.toList() }

  fun online(door: Door) = state(door, DevAspect.COMM)?.state == "ONLINE"

  fun evts(door: Door, code: EvtCode): List<Evt> = tx {
    it.createQuery("from Evt where evtDevRef.unid = :dev and evtCode = :code order by seqNo", Evt::class.java)
      .setParameter("dev", door.unid).setParameter("code", code).list()
  }

  /**
   * The condition is checked every 200 ms, at least once; fail throws once the deadline has
   * passed.
   */
  fun until(what: String, seconds: Int = 20, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) fail<Unit>("not within $seconds s: $what")
      Thread.sleep(200)
    }
  }

  companion object {
    /**
     * Never reset, so the number keeps rising for the whole JVM run.
     */
    var databases = 0
  }
}
