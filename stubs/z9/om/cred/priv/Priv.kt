// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.cred.priv

import javax.persistence.Entity
import javax.persistence.Inheritance
import javax.persistence.ManyToOne
import z9.om.DomainObj
import z9.om.dev.types.Door
import z9.om.sched.Sched

enum class PrivType { DOOR }

@Entity @Inheritance
open class Priv : DomainObj() {
  var privType: PrivType? = null
}

@Entity
class DoorAccessPriv : Priv() {
  @ManyToOne var door: Door? = null
  @ManyToOne var sched: Sched? = null
  init { privType = PrivType.DOOR }
}
