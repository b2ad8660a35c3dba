// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.sync

import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.sched.Sched

enum class SyncObjType(val clazz: Class<*>) {
  CRED(Cred::class.java), CRED_HOLDER(CredHolder::class.java), DEV(Door::class.java), PRIV(Priv::class.java), SCHED(Sched::class.java)
}

enum class SyncObjSubType { CRED_DOOR, PRIV_DOOR, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC, DEV_DOOR }
