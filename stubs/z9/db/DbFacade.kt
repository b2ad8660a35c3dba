// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.db

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArrayList
import javax.persistence.Entity
import org.apache.log4j.Logger
import org.hibernate.CacheMode
import org.hibernate.EmptyInterceptor
import org.hibernate.Session
import org.hibernate.Transaction
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import org.hibernate.criterion.Restrictions
import org.hibernate.resource.transaction.spi.TransactionStatus
import org.hibernate.type.Type
import z9.db.devstatedelta.DevStateDelta
import z9.drivers.apisync.SyncStateElement
import z9.om.DomainObj
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.sched.Sched

enum class DbChangeOp { INSERT, UPDATE, DELETE }

data class DbChange(val op: DbChangeOp, val clazz: Class<*>, val unid: Int?)

class SessionHolder(val session: Session)

/** One row per device and aspect. */
@Entity
class DevAspectState : DomainObj() {
  var devUnid: Int? = null
  var aspect: DevAspect? = null
  var state: String? = null
  var data: String? = null
}

/** Hibernate over H2; hands each commit's inserts, updates and deletes to its listeners. */
class DbFacade(jdbcUrl: String) {
  private val sessionFactory = Configuration()
    .setProperty(AvailableSettings.URL, jdbcUrl)
    .setProperty(AvailableSettings.HBM2DDL_AUTO, "create")
    .apply {
      listOf(Door::class, Controller::class, CredHolder::class, Cred::class, Priv::class, DoorAccessPriv::class, Sched::class,
        Evt::class, DevAspectState::class, SyncStateElement::class).forEach { addAnnotatedClass(it.java) }
    }
    .buildSessionFactory()
  val listeners = CopyOnWriteArrayList<(List<DbChange>) -> Unit>()

  fun openSession(): Session = sessionFactory.withOptions().interceptor(ChangeInterceptor()).openSession()

  fun openSessionNoCache(): Session = openSession().apply { cacheMode = CacheMode.IGNORE }

  fun closeSession(session: Session) = closeSession(logger, session)

  fun saveEvt(logPrefix: String, session: Session, builder: EvtBuilder): Evt? {
    beginTransactionIfNotActive(session)
    session.save(builder.evt)
    logger.info("${logPrefix}saved ${builder.evt.evtCode}")
    return builder.evt
  }

  fun saveEvt(logPrefix: String, builder: EvtBuilder) = inTransaction { saveEvt(logPrefix, it, builder) }

  fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevStateDelta) =
    inTransaction { changeDevAspectState(logPrefix, it, devUnid, deltas) }

  fun changeDevAspectState(logPrefix: String, session: Session, dev: DomainObj, vararg deltas: DevStateDelta) =
    changeDevAspectState(logPrefix, session, dev.unid!!, deltas)

  private fun changeDevAspectState(logPrefix: String, session: Session, devUnid: Int, deltas: Array<out DevStateDelta>) {
    beginTransactionIfNotActive(session)
    for (delta in deltas) {
      val row = session.createCriteria(DevAspectState::class.java).add(Restrictions.eq("devUnid", devUnid))
        .add(Restrictions.eq("aspect", delta.aspect)).uniqueResult() as DevAspectState?
        ?: DevAspectState().also { it.devUnid = devUnid; it.aspect = delta.aspect }
      if (row.unid != null && row.state == delta.state && row.data == delta.data) continue
      logger.info("${logPrefix}${delta.aspect}: ${delta.state ?: ""} ${delta.data ?: ""}")
      if (row.state != delta.state) delta.evtBuilder?.let { saveEvt(logPrefix, session, it) }
      row.state = delta.state
      row.data = delta.data
      session.saveOrUpdate(row)
    }
  }

  /** Runs work in a session of its own and commits. */
  fun <T> inTransaction(work: (Session) -> T): T {
    val session = openSession()
    try {
      beginTransactionIfNotActive(session)
      return work(session).also { flushAndCommit(session) }
    } finally {
      closeSession(session)
    }
  }

  private inner class ChangeInterceptor : EmptyInterceptor() {
    private val changes = ArrayList<DbChange>()

    private fun add(op: DbChangeOp, entity: Any?, id: Serializable?) {
      changes.add(DbChange(op, entity!!.javaClass, id as Int?))
    }

    override fun onSave(entity: Any?, id: Serializable?, state: Array<Any?>?, propertyNames: Array<String>?, types: Array<Type>?): Boolean {
      add(DbChangeOp.INSERT, entity, id)
      return false
    }

    override fun onFlushDirty(entity: Any?, id: Serializable?, currentState: Array<Any?>?, previousState: Array<Any?>?,
                              propertyNames: Array<String>?, types: Array<Type>?): Boolean {
      add(DbChangeOp.UPDATE, entity, id)
      return false
    }

    override fun onDelete(entity: Any?, id: Serializable?, state: Array<Any?>?, propertyNames: Array<String>?, types: Array<Type>?) =
      add(DbChangeOp.DELETE, entity, id)

    override fun afterTransactionCompletion(tx: Transaction) {
      val committed = changes.toList()
      changes.clear()
      if (tx.status == TransactionStatus.COMMITTED && committed.isNotEmpty()) listeners.forEach { it(committed) }
    }
  }

  companion object {
    private val logger = Logger.getLogger(DbFacade::class.java)

    fun beginTransactionIfNotActive(session: Session) {
      if (!transactionActive(session)) session.beginTransaction()
    }

    fun transactionActive(session: Session) = session.transaction.isActive

    fun flushAndCommit(session: Session) {
      session.flush()
      session.transaction.commit()
    }

    fun closeSession(logger: Logger, session: Session) {
      try {
        if (transactionActive(session)) session.transaction.rollback()
        session.close()
      } catch (e: Exception) {
        logger.warn("closeSession: $e")
      }
    }

    /** The saved evt of the same device, code and seqNo, if any. */
    fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
      val seqNo = evt.seqNo ?: return null
      return session.createCriteria(Evt::class.java).add(Restrictions.eq("evtDevRef.unid", evt.evtDevRef?.unid))
        .add(Restrictions.eq("evtCode", evt.evtCode)).add(Restrictions.eq("seqNo", seqNo)).setMaxResults(1).uniqueResult() as Evt?
    }
  }
}
