// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.drivers.apisync

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.apache.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Criterion
import org.hibernate.criterion.Restrictions
import z9.om.DomainObj
import z9.om.sync.SyncObjType

class SyncUpdateSpec {
  var remoteTag: String? = null
  override fun toString() = "SyncUpdateSpec(remoteTag=$remoteTag)"
}

/** One object to send to, or remove from, a door's lock; obj is null when the object is gone. */
class ApiSyncTaskElement(val syncObjType: SyncObjType, val syncStateElement: SyncStateElement, val obj: DomainObj?) {
  val objUnid: Int? = syncStateElement.objUnid
  var apiUpdate: Any? = null
  var apiDelete: Any? = null
  var syncUpdateSpec: SyncUpdateSpec? = null
}

class SyncStateTracker(private val doorUnid: Int) {
  fun elements(session: Session, type: SyncObjType, vararg criteria: Criterion): List<SyncStateElement> {
    val c = session.createCriteria(SyncStateElement::class.java).add(Restrictions.eq("doorUnid", doorUnid)).add(Restrictions.eq("syncObjType", type))
    criteria.forEach { c.add(it) }
    @Suppress("UNCHECKED_CAST")
    return c.list() as List<SyncStateElement>
  }

  fun isEmpty(session: Session) =
    session.createCriteria(SyncStateElement::class.java).add(Restrictions.eq("doorUnid", doorUnid)).setMaxResults(1).list().isEmpty()

  /** max 0: all */
  fun getSyncStateElements_HavingRemoteTag(session: Session, type: SyncObjType, max: Int) =
    elements(session, type, Restrictions.isNotNull("remoteTag")).let { if (max > 0) it.take(max) else it }

  fun getSyncStateElement_MatchingObjUnid(session: Session, type: SyncObjType, objUnid: Int?) =
    elements(session, type, Restrictions.eq("objUnid", objUnid)).firstOrNull()

  fun getSyncStateElement_MatchingRemoteTag(session: Session, type: SyncObjType, remoteTag: String) =
    elements(session, type, Restrictions.eq("remoteTag", remoteTag)).firstOrNull()
}

/** Runs the tasks of one door in order, on one of its threads. */
class DoorExecutor(numThreads: Int, threadGroup: ThreadGroup, private val logger: Logger) {
  private val threads = Array(numThreads) { i -> Executors.newSingleThreadScheduledExecutor { Thread(threadGroup, it, "${threadGroup.name}-$i") } }

  private fun of(unid: Int?) = threads[Math.floorMod(unid ?: 0, threads.size)]

  private fun guarded(logPrefix: String, task: Runnable) = Runnable {
    try {
      task.run()
    } catch (e: Throwable) {
      logger.error("${logPrefix}task failed: $e", e)
    }
  }

  fun submit(unid: Int?, task: Runnable) = submit(unid, "", task)

  fun submit(unid: Int?, logPrefix: String, task: Runnable) = of(unid).execute(guarded(logPrefix, task))

  fun schedule(unid: Int?, logPrefix: String, task: Runnable, delay: Long, unit: TimeUnit) {
    of(unid).schedule(guarded(logPrefix, task), delay, unit)
  }

  fun shutdown() = threads.forEach { it.shutdownNow() }
}

/** A door address: a host name or IP, or tunnel:ID for a lock reached through the tunnel service. */
data class TunnelableAddress(val host: String?, val tunnelId: String?)

object TunnelableAddressParser {
  fun parse(address: String): TunnelableAddress {
    val a = address.trim()
    if (a.startsWith("tunnel:") && a.length > 7) return TunnelableAddress(null, a.substring(7))
    if (!Regex("[A-Za-z0-9.-]+").matches(a)) throw IllegalArgumentException("Invalid door address: $address")
    return TunnelableAddress(a, null)
  }
}

object TunnelHttpClientHelper {
  fun computeBaseUrl(address: TunnelableAddress, devicePort: Int?, scheme: String, tunnelServiceUrl: String?): String {
    val port = devicePort?.let { ":$it" } ?: ""
    if (address.tunnelId == null) return "$scheme://${address.host}$port"
    val url = tunnelServiceUrl ?: throw IllegalStateException("Door address is a tunnel address, but no tunnel-service URL is configured")
    return "${url.trimEnd('/')}/${address.tunnelId}$port"
  }
}
