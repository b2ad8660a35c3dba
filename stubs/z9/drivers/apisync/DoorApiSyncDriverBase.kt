// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.DomainObj
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.DoorRef

/**
 * Keeps each enabled door of its devMod in step with the database: a loop a door that connects while offline
 * and, while online, maintains the connection, sends the changed objects (a sync pass), polls evts and device state.
 */
abstract class DoorApiSyncDriverBase<API, CACHE, D2A, SDI, PEI, EXT>(
  val devPlatform: DevPlatform,
  val driverName: String,
  val devMod: DevMod,
  val syncObjTypes: Array<SyncObjType>,
  val syncObjSubTypes: Set<SyncObjSubType>,
  val syncBatchSizes: Map<SyncObjType, Int>,
  val controllerDevPlatform: DevPlatform,
  val loopIntervalMs: Int,
  val reconnectIntervalMs: Int,
  val doorDisableEncryptionDefault: Boolean,
  private val logger: Logger
) : DriverBase() {
  lateinit var daemonGlobals: Z9DaemonGlobals
  lateinit var dbFacade: DbFacade
  lateinit var executor: DoorExecutor
  @Volatile var stopping = false
  open val numExecutorThreads: Int get() = 1
  private val doorStates = ConcurrentHashMap<Int, DoorState>()
  private val dbListener: (List<DbChange>) -> Unit = { changes -> executor.submit(null) { onDbChanges_CorrectThread(changes) } }

  inner class DoorState(door: Door) {
    val doorUnid: Int? = door.unid
    val doorRef = DoorRef(door)
    val logPrefix = logPrefix(door)
    val accountRef = door.accountUnid
    val partitionRef = door.partitionUnid
    val syncStateTracker = SyncStateTracker(door.unid!!)
    var doorAddress: String? = null
    var doorPort: Int? = null
    var doorUsername: String? = null
    var doorPassword: String? = null
    var doorDisableEncryption = false
    @Volatile var online = false
    var connectionAttempts = 0
    var api: API? = null
    var cache: CACHE? = null
    var domain2api: D2A? = null
    var ext: EXT? = null
    var selectiveDeleteIterator: SDI? = null
    var pollEvtsIterator: PEI? = null

    init { load(door) }

    fun load(door: Door) {
      doorAddress = door.address
      doorPort = door.port
      doorUsername = door.username
      doorPassword = door.password
      doorDisableEncryption = door.disableEncryption ?: doorDisableEncryptionDefault
    }
  }

  abstract fun doConnect(doorState: DoorState)
  abstract fun reportOnline(doorState: DoorState)
  abstract fun doMaintainConnect(doorState: DoorState)
  abstract fun doLoadCache(doorState: DoorState)
  abstract fun doConnectSync(doorState: DoorState)
  abstract fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)
  abstract fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)
  abstract fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement)
  abstract fun pollEvts(doorState: DoorState)
  abstract fun pollDevState(doorState: DoorState)

  override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
    this.daemonGlobals = daemonGlobals
    dbFacade = daemonGlobals.dbFacade
    executor = DoorExecutor(numExecutorThreads, threadGroup, logger)
    logger.info("$driverName: running")
    dbFacade.listeners.add(dbListener)
    val session = dbFacade.openSessionNoCache()
    try {
      for (door in session.createCriteria(Door::class.java).list()) addDoorState(door as Door, session)?.let { startLoop(it) }
    } finally {
      dbFacade.closeSession(session)
    }
  }

  override fun stop() {
    stopping = true
    dbFacade.listeners.remove(dbListener)
    executor.shutdown()
  }

  open fun addDoorState(door: Door, session: Session): DoorState? {
    if (!door.enabled || !doorServicedByThisDriver(door)) return null
    return DoorState(door).also { doorStates[door.unid!!] = it }
  }

  private fun startLoop(doorState: DoorState) = executor.submit(doorState.doorUnid, doorState.logPrefix, DoorLoop(doorState))

  private inner class DoorLoop(private val doorState: DoorState) : Runnable {
    override fun run() {
      if (stopping || doorStates[doorState.doorUnid] !== doorState) return
      val start = System.currentTimeMillis()
      try {
        if (!doorState.online) {
          try {
            doConnect(doorState)
          } finally {
            doorState.connectionAttempts++
          }
          doorState.online = true
          reportOnline(doorState)
          doLoadCache(doorState)
          doConnectSync(doorState)
        } else {
          doMaintainConnect(doorState)
        }
        syncPass(doorState)
        pollEvts(doorState)
        pollDevState(doorState)
      } catch (e: Exception) {
        logger.warn("${doorState.logPrefix}door loop: $e")
        reportOffline(doorState, (e as? CommOfflineReasonException)?.reason ?: CommOfflineReason.GENERIC)
      } finally {
        val interval = if (doorState.online) loopIntervalMs else reconnectIntervalMs
        if (!stopping) executor.schedule(doorState.doorUnid, doorState.logPrefix, this, maxOf(0, start + interval - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
      }
    }
  }

  open fun reportOffline(doorState: DoorState, reason: CommOfflineReason) {
    doorState.online = false
    dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!, CommStateDelta(CommState.OFFLINE, reason = reason))
  }

  fun findDoorStateByUnid(unid: Int): DoorState? = doorStates[unid]

  fun getOnlineDoorStateByUnid(unid: Int): DoorState =
    doorStates[unid]?.takeIf { it.online } ?: throw DoorOfflineException("Door unid=$unid is offline")

  fun doorServicedByThisDriver(door: Door) = door.devMod == devMod

  /** Sends each object whose version differs from its sync state element, and removes what is gone. */
  private fun syncPass(doorState: DoorState) {
    val session = dbFacade.openSessionNoCache()
    try {
      for (type in syncObjTypes) {
        val elements = doorState.syncStateTracker.elements(session, type).associateBy { it.objUnid }
        val objs = session.createCriteria(type.clazz).list().map { it as DomainObj }.associateBy { it.unid }
        val updates = objs.values.filter { elements[it.unid]?.objVersion != it.version }.map { obj ->
          val element = elements[obj.unid] ?: SyncStateElement().also { it.doorUnid = doorState.doorUnid; it.syncObjType = type; it.objUnid = obj.unid }
          ApiSyncTaskElement(type, element, obj)
        }
        val deletes = elements.values.filter { it.objUnid !in objs }.map { ApiSyncTaskElement(type, it, null) }
        for (taskElement in (updates + deletes).take(syncBatchSizes[type] ?: Int.MAX_VALUE)) syncTaskElement(doorState, taskElement, session)
      }
    } finally {
      dbFacade.closeSession(session)
    }
  }

  private fun syncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
    val element = taskElement.syncStateElement
    val obj = taskElement.obj
    if (obj != null) {
      taskElement.syncUpdateSpec = SyncUpdateSpec()
      try {
        domain2ApiUpdate(doorState, taskElement, session)
      } catch (e: SkipDomainObjectException) {
        logger.info("${doorState.logPrefix}sync: ${taskElement.syncObjType} unid=${obj.unid} not for this lock: ${e.message}")
        if (element.remoteTag != null) domain2ApiDelete(doorState, taskElement, session)
      } catch (e: UnconvertableDomainObjectException) {
        logger.warn("${doorState.logPrefix}sync: ${taskElement.syncObjType} unid=${obj.unid}: ${e.message}")
      }
    } else if (element.remoteTag != null) {
      domain2ApiDelete(doorState, taskElement, session)
    }
    executeSyncTaskElement(doorState, taskElement)
    DbFacade.beginTransactionIfNotActive(session)
    if (obj == null) {
      session.delete(element)
    } else {
      element.objVersion = obj.version
      element.remoteTag = taskElement.syncUpdateSpec?.remoteTag
      session.saveOrUpdate(element)
    }
    DbFacade.flushAndCommit(session)
  }

  fun resetSyncState(doorState: DoorState, session: Session) {
    DbFacade.beginTransactionIfNotActive(session)
    session.createQuery("delete from SyncStateElement where doorUnid = :door").setParameter("door", doorState.doorUnid).executeUpdate()
    DbFacade.flushAndCommit(session)
  }

  /** Makes the next sync pass send these objects again. */
  fun rewindObjVersionToForceSync(doorState: DoorState, type: SyncObjType, objUnids: Set<Int>) {
    if (objUnids.isEmpty()) return
    dbFacade.inTransaction { session ->
      session.createQuery("update SyncStateElement set objVersion = null where doorUnid = :door and syncObjType = :type and objUnid in (:unids)")
        .setParameter("door", doorState.doorUnid).setParameter("type", type).setParameterList("unids", objUnids).executeUpdate()
    }
  }

  fun credUnidsReferencedByCredHolder(credHolder: CredHolder) = credUnids("select c.unid from Cred c where c.credHolder.unid = :unid", credHolder.unid)

  fun credUnidsReferencedByPriv(priv: Priv) = credUnids("select c.unid from Cred c join c.privs p where p.unid = :unid", priv.unid)

  fun credUnidsReferencedBySched(sched: Sched) =
    credUnids("select c.unid from Cred c join c.privs p where p.unid in (select d.unid from DoorAccessPriv d where d.sched.unid = :unid)", sched.unid)

  private fun credUnids(hql: String, unid: Int?): Set<Int> =
    dbFacade.inTransaction { session -> session.createQuery(hql).setParameter("unid", unid).list().map { it as Int }.toSet() }

  /** Adds or drops the door states of doors inserted, enabled, disabled or deleted; a change to a synced class starts a sync pass. */
  open fun onDbChanges_CorrectThread(changes: List<DbChange>) {
    val session = dbFacade.openSessionNoCache()
    try {
      for (change in changes.filter { it.clazz == Door::class.java }) {
        val door = session.get(Door::class.java, change.unid) as Door?
        val doorState = doorStates[change.unid!!]
        if (door == null || !door.enabled || !doorServicedByThisDriver(door)) {
          if (doorStates.remove(change.unid) != null) logger.info("${doorState!!.logPrefix}door disabled or deleted")
        } else if (doorState != null) {
          doorState.load(door)
        } else {
          addDoorState(door, session)?.let { startLoop(it) }
        }
      }
    } finally {
      dbFacade.closeSession(session)
    }
    if (changes.any { change -> syncObjTypes.any { it.clazz.isAssignableFrom(change.clazz) } }) {
      for (doorState in doorStates.values.filter { it.online }) executor.submit(doorState.doorUnid, doorState.logPrefix) { syncPass(doorState) }
    }
  }
}
