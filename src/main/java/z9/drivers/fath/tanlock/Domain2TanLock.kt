/*
 * Maps the host's cred holders, creds and door config onto the TANLock API's objects for one door,
 * and turns the lock's log entries into access evts. Objects left out on purpose raise
 * SkipDomainObjectException, and log entries that cannot be mapped raise
 * UnconvertableDomainObjectException, so callers can tell the two apart. toMedium takes the userId
 * the lock gave the holder's user, so that user must be on the lock first.
 */
package z9.drivers.fath.tanlock

import java.util.Date
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.User
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.dev.types.TanLockDoorDevModConfig
import z9.om.evt.EvtCode
import z9.xml.DoorRef

/** Converts the host's objects for one door's lock, and the lock's log into evts. */
class Domain2TanLock(private val logPrefix: String, private val doorRef: DoorRef) {

  /**
   * The id is null because the lock assigns one on POST; a holder with no name becomes an empty
   * name.
   */
  fun toUser(credHolder: CredHolder) = User(null, credHolder.name ?: "", credHolder.enabled)

  fun toMedium(cred: Cred, userId: Int): Medium {
    if (!cred.enabled) throw SkipDomainObjectException("${logPrefix}cred disabled")
    // A priv counts only when it is a DoorAccessPriv whose door has this door's unid, so a cred
    // whose privs are all for other doors is skipped.
    if (cred.privs.none { (it as? DoorAccessPriv)?.door?.unid == doorRef.unid }) {
      throw SkipDomainObjectException("${logPrefix}cred holds no door-access priv for $doorRef")
    }
    return Medium(null, cred.cardNum ?: "", userId, 2)
  }

  fun toTamLegic(config: TanLockDoorDevModConfig) = TamLegic(config.tamLegicEnabled)

  fun toTamLegicLoopApp(config: TanLockDoorDevModConfig) = TamLegicLoopApp(config.tamLegicLoopAppEnabled)

  /** An access evt with the card data of the medium input before it and the cred that holds that card. */
  fun toEvtBuilder(log: Log, prevMediumInputLog: Log?, dbFacade: DbFacade, session: Session, door: Door, accountRef: Int?): EvtBuilder {
    val evtCode = when (log.name) {
      LogName.ACCESS_GRANTED.code -> EvtCode.DOOR_ACCESS_GRANTED
      LogName.ACCESS_DENIED.code -> EvtCode.DOOR_ACCESS_DENIED
      // A medium input makes no evt of its own; its card data reaches the next access evt through
      // prevMediumInputLog.
      LogName.MEDIUM_INPUT.code -> throw SkipDomainObjectException("${logPrefix}medium input, kept for the access log after it")
      else -> throw UnconvertableDomainObjectException("${logPrefix}unknown log name: ${log.name}")
    }
    val cardData = prevMediumInputLog?.data
    // No preceding medium input means no card data and no cred. setMaxResults(1) keeps
    // uniqueResult from throwing when several creds share a card number, and the first one found
    // wins.
    val cred = cardData?.let {
      session.createCriteria(Cred::class.java).add(Restrictions.eq("cardNum", it)).setMaxResults(1).uniqueResult() as Cred?
    }
    val b = EvtBuilder(evtCode).evtDevRef(DoorRef(door)).evtAccountRef(accountRef).data(cardData)
    // The seconds become milliseconds as a Long, because Int arithmetic would overflow past
    // 2147483 s; for example, time 90 gives Date(90000).
    b.evt.date = Date(log.time * 1000L)
    b.evt.seqNo = log.sqn.toLong()
    b.evt.evtCredRef = cred?.unid
    return b
  }
}
