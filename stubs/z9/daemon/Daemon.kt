// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.daemon

import org.apache.log4j.BasicConfigurator
import org.apache.log4j.Level
import org.apache.log4j.Logger
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

class TanLockDriverConfig(var numExecutorThreads: Int? = null, var tunnelServiceUrl: String? = null)

class SoftwareUpdateConfig(var softwareUpdatePath: String = "softwareupdate")

class DaemonConfig(val tanLockDriverConfig: TanLockDriverConfig = TanLockDriverConfig(), val softwareUpdateConfig: SoftwareUpdateConfig = SoftwareUpdateConfig())

class Z9DaemonGlobals(val daemonConfig: DaemonConfig, val dbFacade: DbFacade)

fun configureLogging() {
  if (!Logger.getRootLogger().allAppenders.hasMoreElements()) BasicConfigurator.configure()
  Logger.getRootLogger().level = Level.INFO
  Logger.getLogger("org.hibernate").level = Level.ERROR
}

/** Loads the driver by its class name and runs it. */
fun startDriver(daemonGlobals: Z9DaemonGlobals): DriverBase {
  val driver = Class.forName("z9.drivers.fath.tanlock.TanLockDriver").getDeclaredConstructor().newInstance() as DriverBase
  driver.run(daemonGlobals, ThreadGroup("TanLockDriver"))
  return driver
}

/** Args: lock host, port, username, password, and --http for a lock without encryption. */
fun main(args: Array<String>) {
  configureLogging()
  val dbFacade = DbFacade("jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1")
  val session = dbFacade.openSession()
  session.beginTransaction()
  val door = Door().apply {
    name = "Rack 1"; devMod = DevMod.DOOR_FATH_TANLOCK; address = args[0]; port = args[1].toInt()
    username = args[2]; password = args[3]; disableEncryption = "--http" in args
  }
  val credHolder = CredHolder().apply { name = "Alice" }
  val priv = DoorAccessPriv().apply { this.door = door }
  val cred = Cred().apply { name = "Alice's card"; cardNum = "12345678"; this.credHolder = credHolder; privs.add(priv) }
  val controller = Controller().apply { name = "TANLock API"; devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER }
  listOf(door, credHolder, priv, cred, controller).forEach { session.save(it) }
  session.transaction.commit()
  session.close()
  startDriver(Z9DaemonGlobals(DaemonConfig(), dbFacade))
}
