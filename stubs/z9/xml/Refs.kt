// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.sched.Sched

open class Ref(val unid: Int?, val name: String?) {
  override fun toString() = "${javaClass.simpleName}(unid=$unid, name=$name)"
}

class DoorRef(door: Door) : Ref(door.unid, door.name)

class CredRef(cred: Cred) : Ref(cred.unid, cred.name)

class CredHolderRef(credHolder: CredHolder) : Ref(credHolder.unid, credHolder.name)

class DoorAccessPrivRef(priv: DoorAccessPriv) : Ref(priv.unid, null)

class SchedRef(sched: Sched) : Ref(sched.unid, sched.name)
