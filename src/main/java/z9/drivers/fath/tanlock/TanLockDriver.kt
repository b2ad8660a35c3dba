/*
 * Drives a network door lock through its HTTP API: cardholders become lock users, credentials
 * become lock media, the lock's log is polled into events, and lock sensors and firmware are
 * reported as device state. doConnect builds the TanLockApi and stores it in the DoorState, and
 * doLoadCache fills a TanLockApiCache from the lock; almost every later method dereferences both
 * with !!, so they rely on these having run for the door. Sync work follows one path:
 * domain2ApiUpdate or domain2ApiDelete turns a domain object into apiUpdate or apiDelete on the
 * task element, and executeSyncTaskElement hands it to a SyncAdapter subclass, which writes to the
 * lock and keeps the cache in step. Per-door data lives in DoorState and its
 * TanLockDoorStateExtension. Background work (selective delete, unlock, reboot, firmware update,
 * lock wipe) is queued on the executor keyed by door unid.
 */
package z9.drivers.fath.tanlock

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import org.apache.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions

import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.apisync.TunnelableAddressParser
import z9.drivers.fath.tanlock.api.TanLockApi
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.api.om.Version
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion
import z9.util.Logging
import z9.util.NullSafe
import z9.webserver.HttpStatusCodeException
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DoorAccessPrivRef
import z9.xml.DoorRef
import z9.xml.SchedRef

private val logger = Logger.getLogger(TanLockDriver::class.java)

/** what the selective delete goes through, in order */
internal val selectiveDeleteClasses = listOf(User::class.java, Medium::class.java)

/**
 * Door API-sync driver typed on this lock's API, cache, converter, iterators and door-state
 * extension. The encryption default is read from the companion's mutable flag when the driver is
 * constructed.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class TanLockDriver : DoorApiSyncDriverBase<TanLockApi, TanLockApiCache, Domain2TanLock, TanLockSelectiveDeleteIterator,
    TanLockPollEvtsIterator, TanLockDoorStateExtension> (
  DevPlatform.FATH_TANLOCK,
  "TANLock Driver",
  DevMod.DOOR_FATH_TANLOCK,
  arrayOf(SyncObjType.CRED, SyncObjType.CRED_HOLDER, SyncObjType.DEV, SyncObjType.PRIV),
  setOf(SyncObjSubType.CRED_DOOR, SyncObjSubType.PRIV_DOOR, SyncObjSubType.DATA_FORMAT_BINARY, SyncObjSubType.DATA_LAYOUT_BASIC, SyncObjSubType.DEV_DOOR),
  mapOf(SyncObjType.DEV to 100, SyncObjType.CRED to 100, SyncObjType.CRED_HOLDER to 100),
  DevPlatform.FATH_TANLOCK,
  5000,
  5000,
  DOOR_DISABLE_ENCRYPTION_DEFAULT,
  logger) {

  // Passed to every TanLockApi built in doConnect; when it is true, doConnect also logs a warning
  // on each connect.
  private val trustAllCerts = false
  // When true, SyncAdapter.executeSyncTaskElement re-reads a cached object from the lock and logs
  // a warning if the two differ. It only logs; the update decision is always made from the cached
  // copy.
  private val SANITY_CHECK_CACHE_AGAINST_API = true

  // Starts the base driver first, then queues InitialDevStateRunnable once under a null key, so
  // placeholder controllers are reported online at startup.
  override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
    super.run(daemonGlobals, threadGroup)
    executor.submit(null, InitialDevStateRunnable())
  }

  // Thread count comes from the daemon config and falls back to 1 when it is unset.
  override val numExecutorThreads: Int get() =
    daemonGlobals.daemonConfig.tanLockDriverConfig.numExecutorThreads ?: 1

  // Returns null whenever the base class declines the door. Otherwise it attaches the extension,
  // holding the door's dev mod config, and a Domain2TanLock converter. doConnect, syncTamLegic,
  // domain2ApiUpdate and pollEvts all dereference ext and domain2api with !!, so they need this to
  // have run.
  override fun addDoorState(door: Door, session: Session): DoorState? {
    val doorState = super.addDoorState(door, session) ?: return null
    val ext = TanLockDoorStateExtension().apply {
      tanLockDoorDevModConfig = getTanLockDoorDevModConfig(door)
    }
    doorState.ext = ext
    doorState.domain2api = Domain2TanLock(doorState.logPrefix, doorState.doorRef)
    return doorState
  }

  private fun getTanLockDoorDevModConfig(door: Door) = door.tanLockDoorDevModConfig

  // Used by SelectiveDeleteTask on objects listed by the lock. An object without an id fails the
  // !! check, and any type other than User or Medium raises IllegalArgumentException.
  private fun getId(o: Any) = when (o) {
    is User -> o.id!!
    is Medium -> o.id!!
    else -> throw IllegalArgumentException("getId: $o")
  }

  // Each missing or invalid setting becomes a CommOfflineReasonException carrying a NETWORK or
  // AUTHENTICATION reason and a readable message. The first request to the lock is the version
  // read, and the api is stored on the door state only after that read succeeds. Clock and
  // TamLegic configuration are then synced, and exceptions from those calls also end the connect.
  override fun doConnect(doorState: DoorState) {
    val driverConfig = daemonGlobals.daemonConfig.tanLockDriverConfig
    val ext = doorState.ext!!

    if (NullSafe.isNullOrBlank(doorState.doorAddress)) {
      throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Door address is not set")
    }

    val parsedAddress = try {
      TunnelableAddressParser.parse(doorState.doorAddress!!)
    } catch (e: IllegalArgumentException) {
      throw CommOfflineReasonException(CommOfflineReason.NETWORK, e.message ?: "invalid door address", e)
    }

    // doorDisableEncryption true selects plain http, and otherwise https; reportOnline uses the
    // same flag to report the encryption state.
    val scheme = if (doorState.doorDisableEncryption) "http" else "https"
    val devicePort = doorState.doorPort

    // An IllegalStateException from the URL helper becomes a NETWORK offline reason; its message,
    // or the fixed text when the message is null, is used as the offline description.
    val baseUrl = try {
      TunnelHttpClientHelper.computeBaseUrl(
        address = parsedAddress,
        devicePort = devicePort,
        scheme = scheme,
        tunnelServiceUrl = driverConfig.tunnelServiceUrl
      )
    } catch (e: IllegalStateException) {
      throw CommOfflineReasonException(CommOfflineReason.NETWORK, e.message ?: "tunnel-service URL not configured", e)
    }

    val username = doorState.doorUsername
      ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "Door username is not set")
    val password = doorState.doorPassword
        ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "Door password is not set")
    if (trustAllCerts) {
      logger.warn("${doorState.logPrefix}trustAllCerts=true")
    }
    val api = TanLockApi(baseUrl, username, password, trustAllCerts, doorState.logPrefix,
      parsedAddress, devicePort, scheme)
    // A failure here propagates before doorState.api is assigned, so the door stays without an
    // api. The version and board are kept in ext for reportOnline and pollDevState.
    val version = api.version
    ext.softwareVersion = version.version
    ext.board = version.board
    logger.info("${doorState.logPrefix}Connected to TANLock API version $version")
    if (doorState.connectionAttempts == 0) {
      logger.info("${doorState.logPrefix}Connected.")
    }
    // Must be set before the two sync calls below, because each of them reads doorState.api!!.
    doorState.api = api
    syncTime(doorState)
    syncTamLegic(doorState)
  }

  // Sets the lock clock to host time when the lock reports its time as not set, or when it differs
  // from host time by more than MAX_TIME_DIFFERENCE. Example: lock time 1,000,000 s becomes
  // 1,000,000,000 ms; with host time 1,000,006,000 ms the diff is -6000, and abs 6000 > 5000, so
  // the time is set. A failed set is only logged, so connect and maintain-connect carry on.
  private fun syncTime(doorState: DoorState) {
    val api = doorState.api!!
    var needSetTime = false
    val time = api.time
    if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}syncTime: time on device: $time")
    // A null set flag counts as not set.
    if (time.set != true) {
      logger.info("${doorState.logPrefix}syncTime: time not set on device: needSetTime=true")
      needSetTime = true
    } else {
      if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}syncTime: time set=true on device")
      // The lock reports whole seconds since the epoch, which are scaled to milliseconds to
      // compare with System.currentTimeMillis.
      val deviceTime = time.time.toLong() * 1000
      val diff = deviceTime - System.currentTimeMillis()
      if (abs(diff) > MAX_TIME_DIFFERENCE) {
        logger.info("${doorState.logPrefix}syncTime: time set=true on device to $time, but differs from our time by $diff ms, needSetTime=true")
        needSetTime = true
      } else {
        logger.info("${doorState.logPrefix}syncTime: time set=true on device to $time, and matches our time within our tolerance")
      }
    }
    if (needSetTime) {
      logger.info("${doorState.logPrefix}syncTime: needSetTime=true")
      // Host time is truncated to whole seconds and narrowed to Int before it is sent.
      val time = Time(time = (System.currentTimeMillis() / 1000).toInt())
      logger.info("${doorState.logPrefix}syncTime: setting time on device: $time")
      try {
        api.putTime(time)
      }
      catch (e: Exception) {
        logger.warn("${doorState.logPrefix}syncTime: failed to set time on device: $time: $e")
      }
    }
  }

  // Reads both TamLegic settings from the lock and compares each, by equals, with the target that
  // the converter derives from the door's dev mod config. Each setting is PUT only when it
  // differs, so a connect that finds both matching makes no writes. Get and put failures propagate
  // out of doConnect.
  private fun syncTamLegic(doorState: DoorState) {
    val api = doorState.api!!
    val ext = doorState.ext!!
    val domain2api = doorState.domain2api!!
    val tamLegic = api.getTamLegic()
    logger.info("${doorState.logPrefix}syncTamLegic: tamLegic=$tamLegic")
    val tamLegicLoopApp = api.getTamLegicLoopApp()
    logger.info("${doorState.logPrefix}syncTamLegic: tamLegicLoopApp=$tamLegicLoopApp")
    run {
      val targetTamLegic = domain2api.toTamLegic(ext.tanLockDoorDevModConfig)
      if (tamLegic == targetTamLegic) {
        logger.info("${doorState.logPrefix}syncTamLegic: TamLegic matches target")
      }
      else {
        logger.info("${doorState.logPrefix}syncTamLegic: TamLegic does not match target, will update")
        logger.info("${doorState.logPrefix}syncTamLegic: tamLegic=$tamLegic")
        logger.info("${doorState.logPrefix}syncTamLegic:   target=$targetTamLegic")
        api.putTamLegic(targetTamLegic)
      }
    }
    run {
      val targetTamLegicLoopApp = domain2api.toTamLegicLoopApp(ext.tanLockDoorDevModConfig)
      if (tamLegicLoopApp == targetTamLegicLoopApp) {
        logger.info("${doorState.logPrefix}syncTamLegic: TamLegicLoopApp matches target")
      }
      else {
        logger.info("${doorState.logPrefix}syncTamLegic: TamLegicLoopApp does not match target, will update")
        logger.info("${doorState.logPrefix}syncTamLegic: tamLegicLoopApp=$tamLegicLoopApp")
        logger.info("${doorState.logPrefix}syncTamLegic:   target=$targetTamLegicLoopApp")
        api.putTamLegicLoopApp(targetTamLegicLoopApp)
      }
    }
  }

  // Returns the highest non-null seqNo among this door's stored events, or null when it has none.
  // It sorts descending and fetches a single row, and uses its own session, which is closed in
  // finally.
  private fun findMostRecentEvtSeqNo(doorState: DoorState): Long? {
    val session = dbFacade.openSessionNoCache()
    try {
      val c = session.createCriteria(Evt::class.java)
      c.add(Restrictions.eq(ObjPropertyAuto.Evt.evtDevRef.propertyName + "." + ObjPropertyAuto.EvtDevRef.unid.propertyName, doorState.doorUnid))
      c.add(Restrictions.isNotNull(ObjPropertyAuto.Evt.seqNo.propertyName))
      c.addOrder(Order.desc(ObjPropertyAuto.Evt.seqNo.propertyName))
      val list = c.setMaxResults(1).list()
      if (list.isEmpty()) return null
      return (list[0] as Evt).seqNo
    } finally {
      dbFacade.closeSession(session)
    }
  }

  // Sends one state change carrying comm ONLINE with a DOOR_ONLINE event, the encryption state
  // from doorDisableEncryption, and the software version and board held in ext. The firmware
  // update path calls it again once the lock is back, so the new version is reported.
  override fun reportOnline(doorState: DoorState) {
    val ext = doorState.ext!!
    dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!,
      CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE).evtDevRef(doorState.doorRef).evtAccountRef(doorState.accountRef).evtPartitionRef(doorState.partitionRef)),
      CommEncryptionStateDelta(if (doorState.doorDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED),
      DataDelta(DevAspect.SOFTWARE_VERSION, ext.softwareVersion),
      DataDelta(DevAspect.EXTERNAL_0, ext.board)
    )
  }

  // The version read is the liveness check; any exception from it propagates to the caller before
  // the clock is re-synced.
  override fun doMaintainConnect(doorState: DoorState) {
    val api = doorState.api!!
    val version = api.version
    syncTime(doorState)
    if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}Maintained connection to TANLock API version $version")
  }

  // Replaces the door's cache with a fresh one loaded from the lock, then logs every user and
  // medium at info level.
  override fun doLoadCache(doorState: DoorState) {
    val cache = TanLockApiCache().also { it.load(doorState.api!!) }
    doorState.cache = cache

    logger.info("${doorState.logPrefix}doLoadCache")

    val allUser = cache.allUser
    for (u in allUser) {
      logger.info("${doorState.logPrefix} User: $u")
    }
    val allMedium = cache.allMedium
    for (m in allMedium) {
      logger.info("${doorState.logPrefix} Medium: $m")
    }
  }

  // When the sync state has entries but the lock no longer holds one of the users or media they
  // name, the sync state is reset so that everything is sent again. An empty tracker, whether
  // empty from the start or emptied by the reset, then starts a selective delete, which removes
  // lock objects that no sync state entry names. This reads cache!!, so doLoadCache must already
  // have run.
  override fun doConnectSync(doorState: DoorState) {
    val session = dbFacade.openSessionNoCache()
    val syncStateTrackerIsEmpty = try {
      if (!doorState.syncStateTracker.isEmpty(session)) {
        if (lockIsMissingSyncedObjects(doorState, session)) {
          logger.info("${doorState.logPrefix}doConnectSync: lock no longer holds users/media recorded in sync state, resetting sync state for a full resync")
          resetSyncState(doorState, session)
        }
      }
      // Checked again after a possible reset, so a reset here always leads to the selective
      // delete.
      doorState.syncStateTracker.isEmpty(session)
    } finally {
      dbFacade.closeSession(session)
    }
    if (syncStateTrackerIsEmpty) {
      logger.info("${doorState.logPrefix}doConnectSync syncStateTrackerIsEmpty=${syncStateTrackerIsEmpty}, initiating selective delete")
      // The iterator must be set before the task is queued, because SelectiveDeleteTask returns at
      // once when the door has none.
      doorState.selectiveDeleteIterator = TanLockSelectiveDeleteIterator()
      executor.submit(doorState.doorUnid, doorState.logPrefix, SelectiveDeleteTask(doorState.doorUnid!!, doorState.logPrefix))
    }
    else {
      logger.info("${doorState.logPrefix}doConnectSync syncStateTrackerIsEmpty=${syncStateTrackerIsEmpty}")
    }
  }

  /**
   * Returns true if any user or medium remoteTag recorded in the sync state
   * has no matching object in the cache, which was loaded from the lock.
   */
  private fun lockIsMissingSyncedObjects(doorState: DoorState, session: Session): Boolean {
    val cache = doorState.cache!!
    val tracker = doorState.syncStateTracker
    // A remoteTag that isn't an integer counts as missing. A missing user returns true at once, so
    // media are checked only when every user is present.
    val userMissing = tracker.getSyncStateElements_HavingRemoteTag(session,
      SyncObjType.CRED_HOLDER, 0).any { cache.getUser(it.remoteTag.toIntOrNull() ?: return@any true) == null }
    if (userMissing) return true
    return tracker.getSyncStateElements_HavingRemoteTag(session,
      SyncObjType.CRED, 0).any { cache.getMedium(it.remoteTag.toIntOrNull() ?: return@any true) == null }
  }

  // Builds a placeholder object that carries only the lock id taken from remoteTag; SyncAdapter
  // deletes by remoteTag, so the other fields are never sent. A remoteTag that isn't an integer
  // throws NumberFormatException, and other sync types leave apiDelete null.
  override fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
    val remoteTag = taskElement.syncStateElement.remoteTag
    taskElement.apiDelete = when (taskElement.syncObjType) {
      SyncObjType.CRED_HOLDER -> {
        remoteTag?.let { User(it.toInt(), "", false) }
      }
      SyncObjType.CRED -> {
        remoteTag?.let { Medium(it.toInt(), "", 0, 2) }
      }
      else -> null
    }
    if (taskElement.apiDelete == null) {
      logger.warn("${doorState.logPrefix}domain2ApiDelete: TODO: ${taskElement.syncObjType} for remoteTag=$remoteTag")
    }
  }

  // Converts one domain object into apiUpdate. CRED_HOLDER yields the lock user plus the unids of
  // its creds, which are forced to sync afterwards. CRED yields a medium bound to the holder's
  // lock user id. SCHED and door PRIV yield the set of referencing cred unids, because they have
  // no lock object of their own. A null result means executeSyncTaskElement does nothing for this
  // element.
  override fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
    val domain2api = doorState.domain2api!!
    taskElement.apiUpdate = when (taskElement.syncObjType) {
      SyncObjType.CRED_HOLDER -> {
        val credHolder = taskElement.obj as CredHolder
        val credUnids = credUnidsReferencedByCredHolder(credHolder)
        logger.info("${doorState.logPrefix}domain2ApiUpdate: ${CredHolderRef(credHolder)} -> credUnids: $credUnids")
        val user = domain2api.toUser(credHolder)
        UserWithCredUnids(user, credUnids)
      }
      SyncObjType.CRED -> {
        val cred = taskElement.obj as Cred
        // A cred without a holder cannot become a medium, because a medium needs a lock user id.
        if (cred.credHolder == null) {
          throw UnconvertableDomainObjectException("Cred has no credHolder")
        }
        // The holder's remoteTag is its lock user id, so the holder must already be on the lock.
        // Until it is, this returns null; once the holder is written,
        // executeSyncTaskElement_CRED_HOLDER queues rewindObjVersionToForceSync for its creds.
        val credHolderSyncStateElement = doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.CRED_HOLDER, cred.credHolder!!.unid)
        if (credHolderSyncStateElement == null) {
          logger.warn("${doorState.logPrefix}domain2ApiUpdate: ${CredRef(cred)} has no credHolder syncStateElement")
          null
        }
        else if (credHolderSyncStateElement.remoteTag == null) {
          logger.warn("${doorState.logPrefix}domain2ApiUpdate: ${CredRef(cred)} has no credHolder remoteTag")
          null
        } else {
          domain2api.toMedium(cred, credHolderSyncStateElement.remoteTag.toInt())
        }
      }
      SyncObjType.SCHED -> {
        val sched = taskElement.obj as Sched
        val credUnids = credUnidsReferencedBySched(sched)
        logger.info("${doorState.logPrefix}domain2ApiUpdate: ${SchedRef(sched)} -> credUnids.size: ${credUnids.size}")
        // An empty set becomes null, so a schedule that no cred references produces no work.
        credUnids.ifEmpty { null }
      }
      SyncObjType.PRIV -> {
        val priv = taskElement.obj as Priv
        when (priv.privType) {
          PrivType.DOOR -> {
            val doorPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)!!
            val credUnids = credUnidsReferencedByPriv(doorPriv)
            logger.info("${doorState.logPrefix}domain2ApiUpdate: ${DoorAccessPrivRef(doorPriv)} -> credUnids.size: ${credUnids.size}")
            credUnids.ifEmpty { null }
          }
          else -> null
        }
      }
      else -> null
    }
    if (taskElement.apiUpdate == null) {
      logger.info("${doorState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
    }
    else {
      logger.info("${doorState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: ${taskElement.apiUpdate}")
    }
  }

  // Returns after logging when both apiUpdate and apiDelete are null. CRED goes straight to the
  // medium adapter, CRED_HOLDER is unwrapped first, and SCHED and PRIV only rewind creds. Any
  // other type is ignored.
  override fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement) {
    if (taskElement.apiUpdate != null) {
      logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate: ${taskElement.apiUpdate}, syncUpdateSpec=${taskElement.syncUpdateSpec}")
    }
    else if (taskElement.apiDelete != null) {
      logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiDelete: ${taskElement.apiDelete}")
    }
    else {
      logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate and apiDelete both null")
      return
    }

    when (taskElement.syncObjType) {
      SyncObjType.CRED_HOLDER -> executeSyncTaskElement_CRED_HOLDER(doorState, taskElement)
      SyncObjType.CRED -> SyncAdapter_Medium().executeSyncTaskElement(doorState, taskElement)
      SyncObjType.SCHED -> executeSyncTaskElement_SCHED(doorState, taskElement)
      SyncObjType.PRIV -> executeSyncTaskElement_PRIV(doorState, taskElement)
      else -> {}
    }
  }

  // SyncAdapter casts apiUpdate to User, so the wrapper is replaced by the bare user before the
  // adapter runs. Changing a user deletes it and posts it again, which can give it a new id (for
  // example 7 becomes 12). The holder's creds are therefore rewound afterwards, so their media are
  // converted again against the holder's remoteTag.
  private fun executeSyncTaskElement_CRED_HOLDER(doorState: DoorState, taskElement: ApiSyncTaskElement) {
    val userWithCredUnids = taskElement.apiUpdate as UserWithCredUnids? ?: return // deleting not yet supported
    taskElement.apiUpdate = userWithCredUnids.user
    SyncAdapter_User().executeSyncTaskElement(doorState, taskElement)
    val credUnids = userWithCredUnids.credUnids
    logger.info("${doorState.logPrefix}executeSyncTaskElement_CRED_HOLDER objUnid=${taskElement.objUnid} credUnids=$credUnids")
    // Queued on the door's executor key, so the rewind runs after this element rather than inside
    // it.
    executor.submit(doorState.doorUnid, doorState.logPrefix) {
      rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }
  }

  // Relies on domain2ApiUpdate having stored a Set<Int> for SCHED. Each cred is reconverted, so
  // its medium reflects the changed schedule.
  private fun executeSyncTaskElement_SCHED(doorState: DoorState, taskElement: ApiSyncTaskElement) {
    val credUnids = taskElement.apiUpdate as Set<Int>
    logger.info("${doorState.logPrefix}executeSyncTaskElement_SCHED credUnids.size=${credUnids.size}")
    rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
  }

  // Relies on domain2ApiUpdate having stored a Set<Int> for a door PRIV; the creds are rewound
  // exactly as for schedules.
  private fun executeSyncTaskElement_PRIV(doorState: DoorState, taskElement: ApiSyncTaskElement) {
    val credUnids = taskElement.apiUpdate as Set<Int>
    logger.info("${doorState.logPrefix}executeSyncTaskElement_PRIV credUnids.size=${credUnids.size}")
    rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
  }

  // Pages through the lock log from pollEvtsIterator.sqn, converts new entries into events, drops
  // duplicates already in the db, and saves all of them in one transaction at the end. A log is
  // added to the shared savedLogsCache only after the commit. Any exception clears the iterator,
  // so the next poll starts again from the db's highest seqNo.
  override fun pollEvts(doorState: DoorState) {
    val logPrefix = doorState.logPrefix
    val api = doorState.api!!
    val cache = doorState.cache!!
    val domain2api = doorState.domain2api!!
    val ext = doorState.ext!!
    val savedLogsCache = ext.savedLogsCache
    if (doorState.pollEvtsIterator == null) {
      run {
        doorState.pollEvtsIterator = TanLockPollEvtsIterator()
        val pollEvtsIterator = doorState.pollEvtsIterator!!
        val mostRecentEvtSeqNo = findMostRecentEvtSeqNo(doorState)
        logger.info("${doorState.logPrefix}pollEvts: mostRecentEvtSeqNo=$mostRecentEvtSeqNo")
        // Starts at the highest stored seqNo, or 0 when there is none, so that entry is read
        // again. The savedLogsCache filter and the db duplicate check keep it from being saved
        // twice.
        pollEvtsIterator.sqn = mostRecentEvtSeqNo?.toInt()?:0
        pollEvtsIterator.hasMore = true
      }
    }
    val pollEvtsIterator = doorState.pollEvtsIterator!!
    logger.info("${logPrefix}pollEvts sqn=${pollEvtsIterator.sqn}")
    // savedLogs collects logs saved by this call for merging after the commit; previouslySavedLogs
    // collects entries that earlier calls already saved, across every page read here.
    val savedLogs = LinkedHashMap<Log, Evt>()
    val previouslySavedLogs = LinkedHashMap<Log, Evt>()

    val session = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(session)
      val doorUnid = doorState.doorUnid
      // When the door row is gone, the poll returns without reading the log; finally still closes
      // the session.
      val door = session.get(Door::class.java, doorUnid) as Door?
      if (door == null) {
        logger.info("${logPrefix}pollEvts: door not found")
        return
      }

      if (logger.isTraceEnabled) logger.trace("${logPrefix}pollEvts")

      // Entries requested per page. The end of paging is decided by comparing the entry count with
      // the pagesize the lock reports back.
      val pageSize = 16
      var total: Int? = null
      val evtBuildersToSave = ArrayList<EvtBuilder>()
      val evtBuildersToLog = LinkedHashMap<EvtBuilder, Log>()

      while (true) {
        val sqn = pollEvtsIterator.sqn
        if (logger.isTraceEnabled) logger.trace("${logPrefix}pollEvts: sqn=${sqn} perPage=$pageSize")
        val logList = api.getLog(sqn = sqn, pagesize = pageSize)
        if (total == null) {
          total = logList.total
        }
        logger.info("${logPrefix}pollEvts: logList=${logList}")

        // Every access to savedLogsCache in this class holds its monitor. Log is used as a map
        // key, so matching depends on Log's equals and hashCode.
        synchronized(savedLogsCache) {
          for (log in logList.entries) {
            val evt = savedLogsCache[log]
            if (evt != null) {
              previouslySavedLogs[log] = evt
            }
          }
        }

        val newLogs = logList.entries.filter{ !previouslySavedLogs.containsKey(it) }

        if (logger.isTraceEnabled) logger.trace("${logPrefix}pollEvts: events: ${logList.entries.size} items, newLogs: ${newLogs.size}")

        // Declared per page. A MEDIUM_INPUT entry that produced no event is remembered and passed
        // to the next conversion, and is cleared once any entry converts, so the pairing never
        // crosses a page boundary.
        var prevMediumInputLog: Log? = null
        for (log in newLogs) {
          // Entries older than the requested sqn are skipped and never change prevMediumInputLog.
          if (log.sqn < sqn) {
            logger.info("${logPrefix}pollEvts: log.sqn < sqn: ${log.sqn} < ${sqn}, ignoring")
            continue
          }

          // Skip and unconvertable exceptions only drop this entry, logged at info and warn
          // respectively; any other exception aborts the whole poll.
          val b = try {
            domain2api.toEvtBuilder(log, prevMediumInputLog, dbFacade, session, door, doorState.accountRef)
          } catch (e: SkipDomainObjectException) {
            logger.info("${logPrefix}pollEvts: offending Event: $log")
            logger.info("${logPrefix}pollEvts: toEvtBuilder: $e")
            null
          } catch(e: UnconvertableDomainObjectException) {
            logger.warn("${logPrefix}pollEvts: offending Event: $log")
            logger.warn("${logPrefix}pollEvts: toEvtBuilder: $e")
            null
          }

          if (b != null) {
            prevMediumInputLog = null

            // The converter may leave the account unset, and the door's account is used then.
            if (b.evt.evtAccountRef == null && doorState.accountRef != null) {
              b.evtAccountRef(doorState.accountRef)
            }

            // An event already in the db is not saved again. prevMediumInputLog has already been
            // cleared, so the skip does not carry into the next entry.
            val duplicateEvt = DbFacade.findDuplicateEvt(session, b.evt)
            if (duplicateEvt != null) {
              if (logger.isTraceEnabled) {
                logger.trace("${doorState.logPrefix}pollEvts: duplicate Evt (skipping):  ${Logging.evtToString(b.evt)}")
                logger.trace("${doorState.logPrefix}pollEvts: duplicate of existing Evt: ${Logging.evtToString(duplicateEvt)}")
              }
              continue
            }
            else if (logger.isTraceEnabled) {
              logger.trace("${doorState.logPrefix}pollEvts: no duplicate found for Evt: ${Logging.evtToString(b.evt)}")
            }

            if (logger.isDebugEnabled) logger.debug("${logPrefix}pollEvts: will save Evt: ${Logging.evtToString(b.evt)}")
            evtBuildersToSave.add(b)
            evtBuildersToLog[b] = log
          }
          else if (log.name==LogName.MEDIUM_INPUT.code) {
            prevMediumInputLog = log
          }
        }

        // Moves the cursor past the page's last entry, and only forward. Example: with sqn 40 and
        // a full page ending at 55, sqn becomes 56 and paging continues; a page of 5 entries
        // ending at 60 sets sqn to 61 and stops the loop.
        if (logList.entries.isNotEmpty() && logList.entries.last().sqn >= pollEvtsIterator.sqn) {
          pollEvtsIterator.sqn = logList.entries.last().sqn + 1
        }

        // An empty or short page ends paging and clears hasMore; a full page reads the next one.
        if (logList.entries.isEmpty() || logList.entries.size < logList.pagesize) {
          pollEvtsIterator.hasMore = false
          break
        }
        else {
          pollEvtsIterator.hasMore = true
        }
      }

      // Saving waits until every page has been read, so an exception while paging saves nothing
      // from this call. A null result from saveEvt is not marked as saved.
      for (b in evtBuildersToSave) {
        if (logger.isTraceEnabled) logger.trace("${logPrefix}pollEvts: saving Evt: ${Logging.evtToString(b.evt)}")
        val evt = dbFacade.saveEvt(logPrefix, session, b)
        if (evt != null) {
          val log = evtBuildersToLog[b]!!
          savedLogs[log] = evt
        }
      }
      // The shared cache is updated only after a successful commit, so logs from a failed commit
      // are read and converted again on the next poll.
      if (DbFacade.transactionActive(session)) {
        DbFacade.flushAndCommit(session)
        synchronized(savedLogsCache) {
          for (e in savedLogs) {
            savedLogsCache[e.key] = e.value
          }
        }
      }
    }
    catch (e: Exception) {
      // Clearing the iterator makes the next poll look up its start position in the db again.
      doorState.pollEvtsIterator = null
      throw e
    }
    finally {
      DbFacade.closeSession(logger, session)
    }
  }

  // Disabled doors are found before super processes the changes. WipeDisabledLockTask takes a door
  // state that can still be found to mean the door is enabled again, so disabled doors are
  // expected to have none afterwards. A wipe is then queued for each of them on its door key.
  override fun onDbChanges_CorrectThread(changes: List<DbChange>) {
    val doorStatesDisabledByChanges = findDoorStatesBeingDisabled(changes)

    super.onDbChanges_CorrectThread(changes)

    for(doorState in doorStatesDisabledByChanges) {
      logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled, removing all users and media from the lock")
      executor.submit(doorState.doorUnid, doorState.logPrefix, WipeDisabledLockTask(doorState))
    }

    if (logger.isTraceEnabled) logger.trace("onDbChanges_CorrectThread (override)")

    // Placeholder controllers inserted in this change set are marked online and encrypted with the
    // host software version, as InitialDevStateRunnable does at startup. The first loop avoids
    // opening a session when no controller was inserted.
    run fakeOnline@ {
      var controllerInserted = false
      for (change in changes) {
        if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
          controllerInserted = true
          break
        }
      }
      if (!controllerInserted) return@fakeOnline

      val session = dbFacade.openSessionNoCache()
      try {
        for (change in changes) {
          if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
            val controller = session.get(Controller::class.java, change.unid) as Controller?
            if (controller != null && controller.devMod == DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER) {
              dbFacade.changeDevAspectState("", session, controller,
                CommStateDelta(CommState.ONLINE),
                CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION))
            }
          }
        }
        if (DbFacade.transactionActive(session)) {
          DbFacade.flushAndCommit(session)
        }
      } finally {
        dbFacade.closeSession(session)
      }
    }
  }

  /**
   * Returns the door states of doors updated by this change set that are
   * disabled in the db.
   */
  private fun findDoorStatesBeingDisabled(changes: List<DbChange>): List<DoorState> {
    // Only UPDATE changes on Door whose door state is still known are candidates. Each candidate
    // is reread in a fresh session, and an empty candidate list returns without opening one.
    val candidates = changes.asSequence()
      .filter { it.op == DbChangeOp.UPDATE && it.clazz == Door::class.java }
      .mapNotNull { findDoorStateByUnid(it.unid!!) }
      .toList()
    if (candidates.isEmpty()) return candidates
    val session = dbFacade.openSessionNoCache()
    try {
      val disabled = ArrayList<DoorState>()
      for (doorState in candidates) {
        val door = session.get(Door::class.java, doorState.doorUnid) as Door?
        if (door != null && !door.enabled) {
          disabled.add(doorState)
        }
      }
      return disabled
    } finally {
      dbFacade.closeSession(session)
    }
  }

  // Doors served by other drivers are rejected at once. Otherwise the unlock is queued on the
  // door's key and this returns before it happens; failures are only logged by the task.
  override fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {
    if (!doorServicedByThisDriver(door)) {
      throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")
    }

    executor.submit(door.unid, DriverBase.logPrefix(door), DoorMomentaryUnlockTask(DoorRef(door)))
  }

  // Reads the lock's info and stores MAC, serial, version and board. A lock sensor that is true
  // maps to DOOR_UNLOCKED INACTIVE, so a locked lock reports not unlocked. A handle that is true
  // maps to DOOR_OPEN ACTIVE.
  override fun pollDevState(doorState: DoorState) {
    val api = doorState.api!!
    val ext = doorState.ext!!

    val info = api.getInfo()

    val macaddr = info.network.macaddr
    val serialno = info.device.serialno
    val lock = info.sensor.lock
    val handle = info.sensor.handle

    dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!,
      DataDelta(DevAspect.MAC_ADDRESS, macaddr),
      DataDelta(DevAspect.SERIAL_NUMBER, serialno),
      DataDelta(DevAspect.SOFTWARE_VERSION, ext.softwareVersion),
      DataDelta(DevAspect.EXTERNAL_0, ext.board),
      ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (lock) ActivityState.INACTIVE else ActivityState.ACTIVE),
      ActivityStateDelta(DevAspect.DOOR_OPEN, if (handle) ActivityState.ACTIVE else ActivityState.INACTIVE)
    )
  }

  // Queued on the door's key; the runnable looks up the online door state when it runs.
  override fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
    logger.info("${DriverBase.logPrefix(door)}doorReboot_singleDev: ${DoorRef(door)}")
    executor.submit(door.unid, DoorReboot_singleDevRunnable(door.unid!!))
  }

  private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
    val api = doorState.api!!
    logger.info("${doorState.logPrefix}doorReboot_singleDev_correctThread: rebooting")
    api.reboot()
  }

  // Queued on the door's key with the action params; all checks happen later in the runnable.
  override fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams) {
    logger.info("${DriverBase.logPrefix(door)}doorSoftwareUpdate_singleDev: ${DoorRef(door)}")
    executor.submit(door.unid, DriverBase.logPrefix(door), DoorSoftwareUpdate_singleDevRunnable(door.unid!!, params))
  }

  // Order: check the params and file, require a confirmed running firmware, mark SOFTWARE_UPDATE
  // active, upload, request the upgrade, reboot and report offline, wait for the lock to answer,
  // confirm the firmware, report online, and save a SOFTWARE_UPDATE event. Every path that gets
  // past the precondition marks SOFTWARE_UPDATE inactive again. SOFTWARE_UPDATE_FAILED is saved
  // whenever success is still false, including after a stop interrupts the update.
  private fun doorSoftwareUpdate_singleDev_correctThread(doorState: DoorState, softwareUpdateDevActionParams: SoftwareUpdateDevActionParams) {
    logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread")

    if (softwareUpdateDevActionParams.softwareUpdate == null) throw IllegalArgumentException("Missing SoftwareUpdate")
    if (softwareUpdateDevActionParams.softwareUpdate!!.filename == null) throw IllegalArgumentException("Missing SoftwareUpdate filename")

    // A blank path falls back to the SoftwareUpdate default path. The file is resolved as config
    // update root, then path, then filename.
    val path = if (NullSafe.isNullOrBlank(softwareUpdateDevActionParams.softwareUpdate!!.path)) SoftwareUpdate.getDefaultPath(softwareUpdateDevActionParams.softwareUpdate!!) else softwareUpdateDevActionParams.softwareUpdate!!.path
    val fullPathAndFilename = File(File(daemonGlobals.daemonConfig.softwareUpdateConfig.softwareUpdatePath, path), softwareUpdateDevActionParams.softwareUpdate!!.filename)
    val versionNumber = softwareUpdateDevActionParams.softwareUpdate!!.versionNumber

    logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev: name=${softwareUpdateDevActionParams.softwareUpdate!!.name} versionNumber=$versionNumber fullPathAndFilename=${fullPathAndFilename.absolutePath}")

    // Checked before any state change, so a missing file throws without setting SOFTWARE_UPDATE or
    // saving any event.
    if (!fullPathAndFilename.exists()) throw Exception("File does not exist: ${fullPathAndFilename.absolutePath}")
    val sourceFilename = fullPathAndFilename.name

    val ext = doorState.ext!!
    val api = doorState.api!!
    val firmware = api.firmware
    logger.info("${doorState.logPrefix}firmware: $firmware")
    // TODO confirm this precondition isn't actually due to restart waiting to complete
    if(firmware.runningConfirmed==false) throw Exception("runningConfirmed=false, reboot is needed before software update")
    logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: runningConfirmed=true, proceeding with update")

    dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!,
      ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.ACTIVE)
    )

    var success = false
    try {
      run update@ {
        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: putting firmware file: ${fullPathAndFilename.path}")
        api.putFirmware(fullPathAndFilename.path)
        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: put firmware file complete.")

        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking postFirmwareUpgrade")
        api.postFirmwareUpgrade()

        // Stopping after the upgrade request leaves the update block with success false, so the
        // code after the try marks the aspect inactive and saves the failed event.
        if(stopping) {
          logger.warn("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: stopping, operation interrupted.")
          return@update
        }

        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking reboot")
        api.reboot()
        reportOffline(doorState, CommOfflineReason.GENERIC)

        // The lock is given 30 s in 1 s sleeps, and a stop during that time ends the update. After
        // that api.version is called until one call succeeds. Once more than 300,000 ms have
        // passed since the reboot, the loop throws.
        val start = System.currentTimeMillis()
        val interval = 1000L
        val timeout = 300000

        var version: Version? = null

        while (true) {
          val now = System.currentTimeMillis()

          if(now - start > timeout) throw Exception("Timeout waiting for reboot to complete")

          if (now-start < 30000) {
            if(stopping) {
              logger.warn("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: stopping, operation interrupted.")
              return@update
            }

            Thread.sleep(interval)
            continue
          }

          try {
            version = api.version
            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: version after reboot: $version")
          }
          catch (e: Exception) {
            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: awaiting reboot: $e")
            continue
          }

          // The new version and board are copied into ext so the reportOnline below reports them.
          if (version != null) {
            ext.softwareVersion = version.version
            ext.board = version.board
          }

          break
        }

        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking postFirmwareConfirm")
        api.postFirmwareConfirm()

        reportOnline(doorState)

        success = true

        // The event data is only the file name, not the full path.
        dbFacade.saveEvt(doorState.logPrefix, EvtBuilder(EvtCode.SOFTWARE_UPDATE).evtDevRef(doorState.doorRef).evtAccountRef(doorState.accountRef).evtPartitionRef(doorState.partitionRef).data(sourceFilename))
      }
    }
    catch(e: Throwable) {
      // Catching Throwable also covers interruption of the sleep. The aspect is reset and a failed
      // event saved unless success was already set, then the throwable is rethrown to the
      // runnable, which logs it.
      dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!,
        ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE)
      )
      if(!success) dbFacade.saveEvt(doorState.logPrefix, EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).evtDevRef(doorState.doorRef).evtAccountRef(doorState.accountRef).evtPartitionRef(doorState.partitionRef).data(sourceFilename))
      throw e
    }

    dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid!!,
      ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE)
    )
    if(!success) dbFacade.saveEvt(doorState.logPrefix, EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).evtDevRef(doorState.doorRef).evtAccountRef(doorState.accountRef).evtPartitionRef(doorState.partitionRef).data(sourceFilename))
  }

  // Each run handles one page of one class from the iterator. It deletes every lock object whose
  // id is no sync state element's remoteTag, advances the iterator and requeues itself while more
  // remain. Any exception, including an offline door, is logged and ends the chain without a
  // requeue.
  inner class SelectiveDeleteTask(private val doorUnid: Int, private val logPrefix: String): Runnable {
    override fun run() {
      var submit = false
      try {
        val doorState = getOnlineDoorStateByUnid(doorUnid)
        val iter = doorState.selectiveDeleteIterator
        if (iter==null || !iter.hasMore()) return
        val api = doorState.api!!
        val clazz = selectiveDeleteClasses.elementAt(iter.classIndex)
        val list: List<Any>
        when (clazz) {
          User::class.java -> list = api.getUsers(iter.page)
          Medium::class.java ->list = api.getMediums(iter.page)
          else ->throw Exception("SelectiveDeleteTask: unknown class: $clazz")
        }

        val syncObjType = when (clazz) {
          User::class.java ->SyncObjType.CRED_HOLDER
          Medium::class.java ->SyncObjType.CRED
          else ->throw Exception("SelectiveDeleteTask: unknown class: $clazz")
        }
        // A page holding fewer than 1000 items passes a null next page to iter.update; a page of
        // exactly 1000 passes page + 1.
        val nextPage = if (list.size < 1000) null else iter.page + 1
        logger.info("${logPrefix}SelectiveDeleteTask: $iter: ${list.size} items")
        for (o in list) {
          logger.info("${logPrefix}SelectiveDeleteTask: $o")
        }
        if (list.isNotEmpty()) {
          val idsToRemove = ArrayList<Int>()
          val domain2api = doorState.domain2api!!
          val session = dbFacade.openSessionNoCache()
          try {
            for (o in list) {
              val id = getId(o)
              // The lock id is matched as a string remoteTag of the sync type mapped from the
              // class.
              val syncStateElement = doorState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(session, syncObjType, id.toString())
              if (syncStateElement == null) {
                logger.info("${logPrefix}SelectiveDeleteTask: no syncStateElement for class=$clazz id=$id")
                idsToRemove.add(id)
              }
            }
          } finally {
            dbFacade.closeSession(session)
          }
          if (idsToRemove.isNotEmpty()) {
            logger.info("${logPrefix}SelectiveDeleteTask: removing ${idsToRemove.size} ${syncObjType} items")
            for (id in idsToRemove) {
              logger.info("${logPrefix}SelectiveDeleteTask: removing $clazz id=$id")

              when (clazz) {
                User::class.java ->api.deleteUser(id)
                Medium::class.java ->api.deleteMedium(id)
                else ->throw Exception("SelectiveDeleteTask: unknown class: $clazz")
              }
            }
          } else {
            logger.info("${logPrefix}SelectiveDeleteTask: no items to remove")
          }
        }
        // Captured before update so the log line shows the iterator both before and after.
        val logMessage = "$iter"
        iter.update(nextPage)
        logger.info("${logPrefix}SelectiveDeleteTask: $logMessage -> $iter")
        submit = iter.hasMore()
      } catch (e: Exception) {
        logger.warn("${logPrefix}SelectiveDeleteTask: doorUnid=${doorUnid}: $e", e)
        return
      }
      finally {
        // submit becomes true only when the body completes, so the early return at 814 and any
        // exception both end the chain.
        if (submit) {
          logger.info("${logPrefix}SelectiveDeleteTask: doorUnid=${doorUnid}: resubmitting")
          executor.submit(doorUnid, logPrefix, SelectiveDeleteTask(doorUnid, logPrefix))
        } else {
          logger.info("${logPrefix}SelectiveDeleteTask: doorUnid=${doorUnid}: not resubmitting")
        }
      }
    }
  }

  /**
   * Runs the create/update/delete sync flow for one TanLock API object type,
   * keeping the cache in step with the lock.
   */
  abstract inner class SyncAdapter<T>(private val apiClass: Class<T>) {

    /**
     * Lock id of an object read from or written to the lock; the subclasses require it to be
     * non-null.
     */
    abstract fun getId(domain: T): Int
    /** returns a copy of domain with the id set as the new id */
    abstract fun createCopyWithId(id: Int?, domain: T): T
    /** retrieves a cached domain, or null if not in cache */
    //TODO use optional
    abstract fun cacheGet(cache: TanLockApiCache, id: Int): T?
    open fun cacheFindMatch(cache: TanLockApiCache, domain: T): T? = null
    abstract fun cacheGetAll(cache: TanLockApiCache): List<T>
    //TODO use optional
    abstract fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int): T?
    abstract fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, domain: T): Int
    /**
     * Replaces the cached object that has the same id.
     */
    abstract fun cacheUpdate(cache: TanLockApiCache, domain: T)
    /**
     * Posts the object and returns the id the lock assigns.
     */
    abstract fun apiCreate(api: TanLockApi, domain: T): Int
    abstract fun cacheCreate(cache: TanLockApiCache, domain: T)
    abstract fun apiDelete(api: TanLockApi, id: Int)
    abstract fun cacheDelete(cache: TanLockApiCache, id: Int)

    /**
     * With an apiUpdate and a remoteTag found in the cache: an equal object keeps the tag, and a
     * changed one goes through apiUpdate, with the cache and tag following the id that comes back.
     * A tag missing from the cache, or no tag at all, creates a new object. An apiDelete removes
     * the object from the lock and then the cache. An HTTP 400 is logged and skipped, and other
     * failures propagate.
     */
    fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement) {
      val syncObjType = taskElement.syncObjType
      val api = doorState.api!!
      val cache = doorState.cache!!
      val remoteTag = taskElement.syncStateElement.remoteTag
      logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): ${apiClass.simpleName} remoteTag=$remoteTag")
      if (taskElement.apiUpdate != null) {
        val domain = taskElement.apiUpdate as T
        var create = false
        if (remoteTag != null) {
          val remoteTagInt = remoteTag.toInt()
          // The copy carries the remote id, so the equality check below compares every copied
          // field, id included, with the cached object.
          val domainWithId = createCopyWithId(remoteTagInt, domain)
          val existingFromCache = cacheGet(cache, remoteTagInt)
          if (existingFromCache != null) {
            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
            if (SANITY_CHECK_CACHE_AGAINST_API) {
              val existingFromApi = apiGet(api, cache, remoteTagInt)
              if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromApi:   $existingFromApi")
              if (existingFromCache != existingFromApi) {
                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache != existingFromApi")
                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromApi:   $existingFromApi")
                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
              }
            }
            if (domainWithId == existingFromCache) {
              logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
              if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): apiUpdateWithId:   $domainWithId")
              if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
              // Nothing is sent, and the existing tag is written back to the update spec.
              taskElement.syncUpdateSpec?.remoteTag = remoteTag
            }
            else {
              logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): relevant change to ${apiClass.simpleName}, deleting and re-adding")
              if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): apiUpdateWithId:   $domainWithId")
              if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
              // Starts as the old id, so a 400 leaves the spec pointing at the original remoteTag.
              // Example: with remoteTag "7", apiUpdate returning 12 removes 7 from the cache,
              // caches 12 and records "12".
              var updatedId = remoteTagInt
              try {
                updatedId = apiUpdate(api, cache, remoteTagInt, domain)
                val updatedDomain = createCopyWithId(updatedId, domain)
                logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): updated: $updatedDomain")
                if (updatedId != remoteTagInt) {
                  logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): updatedId != remoteTagInt: $updatedId != $remoteTagInt, due to delete/recreate")
                  cacheDelete(cache, remoteTagInt)
                  cacheCreate(cache, updatedDomain)
                }
                else {
                  cacheUpdate(cache, updatedDomain)
                }
              } catch (e: HttpStatusCodeException) {
                if (e.statusCode != 400) throw e
                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to update ${apiClass.simpleName} $domain: $e")
              }
              taskElement.syncUpdateSpec?.remoteTag = updatedId.toString()
            }
          }
          else {
            // A remoteTag the cache lacks is treated as gone from the lock, so a new object is
            // created and its id replaces the tag.
            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existing ${apiClass.simpleName} with id=$remoteTagInt not found, will create")
            create = true
          }
        }
        else {
          create = true
        }
        if (create) {
          try {
            val createdId = apiCreate(api, domain)
            val createdDomain = createCopyWithId(createdId, domain)
            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): created: $createdDomain")                  // TODO debug only
            cacheCreate(cache, createdDomain)
            val id = getId(createdDomain)
            // With a null syncUpdateSpec the new id is not recorded anywhere.
            taskElement.syncUpdateSpec?.remoteTag = id.toString()
            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): created ${apiClass.simpleName}, id=$id")
          } catch (e: HttpStatusCodeException) {
            if (e.statusCode != 400) throw e
            logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to create ${apiClass.simpleName} $domain: $e")
          }
        }
      }
      else if (taskElement.apiDelete != null) {
        // A delete without a remoteTag only logs a warning, since there is no lock id to send.
        if (remoteTag != null) {
          val remoteTagInt = remoteTag.toInt()
          logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): deleting ${apiClass.simpleName} with id=$remoteTagInt")
          try {
            apiDelete(api, remoteTagInt)
            cacheDelete(cache, remoteTagInt)
          } catch (e: HttpStatusCodeException) {
            if (e.statusCode != 400) throw e
            logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete}: $e")
          }
        } else {
          logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): delete: cannot delete ${apiClass.simpleName} without remoteTag")
        }
      }
    }
  }

  // Changes a user by deleting it and posting a copy with a null id, so the lock assigns a new id,
  // which is returned to executeSyncTaskElement.
  inner class SyncAdapter_User: SyncAdapter<User>(User::class.java) {
    override fun getId(domain: User) = domain.id!!
    /**
     * The copy holds only id, name and active, so the change check in executeSyncTaskElement
     * compares only these.
     */
    override fun createCopyWithId(id: Int?, domain: User) = User(id=id, name=domain.name, active=domain.active)
    override fun cacheGet(cache: TanLockApiCache, id: Int) = cache.getUser(id)
    override fun cacheGetAll(cache: TanLockApiCache) = cache.allUser
    override fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int) = api.getUser(id)
    override fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, domain: User): Int {
      api.deleteUser(id)
      return api.postUser(createCopyWithId(null, domain)).id!!
    }
    override fun cacheUpdate(cache: TanLockApiCache, domain: User) = cache.updateUser(domain)

    override fun apiCreate(api: TanLockApi, domain: User) = api.postUser(domain).id!!
    override fun cacheCreate(cache: TanLockApiCache, domain: User) = cache.createUser(domain)
    override fun apiDelete(api: TanLockApi, id: Int) {
      api.deleteUser(id)
    }
    override fun cacheDelete(cache: TanLockApiCache, id: Int) = cache.deleteUser(id)
  }

  // Changes a medium in the same way, by delete and re-post with a null id. Its copy holds id,
  // data, userId and type, and so does the change check.
  inner class SyncAdapter_Medium: SyncAdapter<Medium>(Medium::class.java) {
    override fun getId(domain: Medium) = domain.id!!
    override fun createCopyWithId(id: Int?, domain: Medium) = Medium(id, domain.data, domain.userId, domain.type)
    override fun cacheGet(cache: TanLockApiCache, id: Int) = cache.getMedium(id)
    override fun cacheGetAll(cache: TanLockApiCache) = cache.allMedium
    override fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int) = api.getMedium(id)
    override fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, domain: Medium): Int {
      api.deleteMedium(id)
      return api.postMedium(createCopyWithId(null, domain)).id!!
    }
    override fun cacheUpdate(cache: TanLockApiCache, domain: Medium) = cache.updateMedium(domain)

    override fun apiCreate(api: TanLockApi, domain: Medium) = api.postMedium(domain).id!!
    override fun cacheCreate(cache: TanLockApiCache, domain: Medium) = cache.createMedium(domain)
    override fun apiDelete(api: TanLockApi, id: Int) {
      api.deleteMedium(id)
    }
    override fun cacheDelete(cache: TanLockApiCache, id: Int) = cache.deleteMedium(id)
  }

  // Carries a converted user together with the unids of the creds to rewind once the user is
  // written; executeSyncTaskElement_CRED_HOLDER unwraps it.
  data class UserWithCredUnids(val user: User, val credUnids: Set<Int>)

  // An offline door is logged at info and any other failure at warn. Neither is retried, and the
  // result of lockOpen is only logged.
  inner class DoorMomentaryUnlockTask(private val doorRef: DoorRef): Runnable {
    override fun run() {
      try {
        val doorState = getOnlineDoorStateByUnid(doorRef.unid!!)
        val api = doorState.api!!
        logger.info("${doorState.logPrefix}DoorMomentaryUnlockTask: unlocking")
        val lockOpen = api.lockOpen()
        logger.info("${doorState.logPrefix}DoorMomentaryUnlockTask: lockOpen=${lockOpen}")
      }
      catch(e: DoorOfflineException) {
        logger.info("DoorMomentaryUnlockTask: doorRef=$doorRef: $e")
      }
      catch(e: Exception) {
        logger.warn("DoorMomentaryUnlockTask: doorRef=$doorRef: $e", e)
      }
    }
  }

  // Skipped while stopping. The unid-based prefix is used in the log when the online door state
  // can't be found.
  inner class DoorReboot_singleDevRunnable(private val doorUnid: Int): Runnable {
    override fun run() {
      if(stopping) return
      var logPrefix = "[Door unid=${doorUnid}] "
      try {
        val doorState = getOnlineDoorStateByUnid(doorUnid)
        logPrefix = doorState.logPrefix
        doorReboot_singleDev_correctThread(doorState)
      }
      catch(e: Exception) {
        logger.warn("${logPrefix}doorReboot_singleDev_correctThread: $e")
      }
    }
  }

  // Failures are only logged here. The update method has already saved its failed event and reset
  // the aspect before rethrowing.
  inner class DoorSoftwareUpdate_singleDevRunnable(private val doorUnid: Int, private val params: SoftwareUpdateDevActionParams): Runnable {
    override fun run() {
      if(stopping) return
      var logPrefix = "[Door unid=${doorUnid}] "
      try {
        val doorState = getOnlineDoorStateByUnid(doorUnid)
        logPrefix = doorState.logPrefix
        doorSoftwareUpdate_singleDev_correctThread(doorState, params)
      }
      catch(e: Exception) {
        logger.warn("${logPrefix}doorSoftwareUpdate_singleDev_correctThread: $e")
      }
    }
  }

  // At startup, marks every placeholder controller online and encrypted with the host software
  // version, committing once at the end. Errors are logged and never rethrown.
  inner class InitialDevStateRunnable: Runnable {
    override fun run() {
      try {
        runSafe()
      }
      catch(e: Exception) {
        logger.error(e,e)
      }
    }
    private fun runSafe() {
      val session = dbFacade.openSession()
      try {
        val list = session.createCriteria(Controller::class.java)
          .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER))
          .list() as List<Controller>
        for(controller in list) {
          dbFacade.changeDevAspectState("", session, controller,
            CommStateDelta(CommState.ONLINE),
            CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
            DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION))
        }
        if (DbFacade.transactionActive(session)) DbFacade.flushAndCommit(session)
      } finally {
        dbFacade.closeSession(session)
      }
    }
  }

  // Confirms the door is still disabled in the db, connects if needed, and deletes all media and
  // then all users from the lock. Each failure clears the api and schedules a new attempt
  // RETRY_INTERVAL_SECS later, until the wipe succeeds, the door is enabled or deleted, or the
  // driver stops.
  inner class WipeDisabledLockTask(
    private val doorState: DoorState,
    private val attempt: Int = 1
  ) : Runnable {
    override fun run() {
      val doorUnid = doorState.doorUnid
      val logPrefix = doorState.logPrefix
      if (stopping) return

      // The door may have been enabled again before this ran.
      if (findDoorStateByUnid(doorUnid!!) != null) {
        logger.info("${logPrefix}WipeDisabledLockTask: door has been enabled again, not wiping")
        return
      }
      // The db row decides on every attempt: a deleted door or one enabled again stops the wipe,
      // retries included.
      val session = dbFacade.openSessionNoCache()
      val doorNeedsWipe: Boolean = try {
        val door = session.get(Door::class.java, doorUnid) as Door?
        if (door != null && !door.enabled) {
          true
        } else {
          logger.info("${logPrefix}WipeDisabledLockTask: door deleted or enabled again, not wiping")
          false
        }
      } finally {
        dbFacade.closeSession(session)
      }
      if (!doorNeedsWipe) return

      try {
        // Reconnecting goes through doConnect, so the clock and TamLegic settings are synced again
        // before the wipe.
        if (doorState.api == null) doConnect(doorState)
        val api = doorState.api!!
        val mediaRemoved = deleteAll(
          "medium",
          { api.getMediumIds() },
          { id -> api.deleteMedium(id) }
        )
        val usersRemoved = deleteAll(
          "user",
          { api.getUserIds() },
          { id -> api.deleteUser(id) }
        )
        logger.info("${logPrefix}WipeDisabledLockTask: removed $mediaRemoved media and $usersRemoved users from the lock")
      } catch (e: Exception) {
        // Only the first failure is logged at warn; later attempts log at debug, so a lock that
        // stays unreachable doesn't flood the log.
        if (attempt == 1) {
          logger.warn("${logPrefix}WipeDisabledLockTask: unable to wipe lock, will retry every ${RETRY_INTERVAL_SECS} seconds while the door stays disabled: $e")
        } else if (logger.isDebugEnabled) {
          logger.debug("${logPrefix}WipeDisabledLockTask: attempt $attempt failed: $e")
        }
        // Force a fresh connection on the next attempt.
        doorState.api = null
        if (!stopping) {
          executor.schedule(
            doorUnid,
            logPrefix,
            WipeDisabledLockTask(doorState, attempt + 1),
            RETRY_INTERVAL_SECS,
            TimeUnit.SECONDS
          )
        }
      }
    }

    /**
     * Repeatedly fetches the ids listed by [listIds] and deletes them until
     * none are left, giving up after 100 passes. Returns the number deleted.
     */
    private fun deleteAll(what: String, listIds: () -> List<Int>, delete: (Int) -> Unit): Int {
      // Each pass lists the ids again and deletes them. Example: a pass that lists 3 ids deletes
      // them, and the next pass lists none and returns 3. A delete failure propagates to run and
      // triggers a retry.
      var total = 0
      repeat(100) {
        val ids = listIds()
        if (ids.isEmpty()) return total
        for (id in ids) {
          delete(id)
          total++
        }
      }
      throw IllegalStateException("$what ids still present after 100 passes")
    }
  }

  companion object {
    /**
     * Passed to the base constructor. It is read when the driver is constructed, so changing it
     * affects only drivers created afterwards.
     */
    var DOOR_DISABLE_ENCRYPTION_DEFAULT = false
    /** above this time difference from target host, we set the time on the device */
    private const val MAX_TIME_DIFFERENCE = 5000L

    /** interval between retries of a disabled door's lock wipe */
    private const val RETRY_INTERVAL_SECS = 300L
  }
}
