// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.cred

import javax.persistence.Entity
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import z9.om.DomainObj
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder

@Entity
class Cred : DomainObj() {
  var name: String? = null
  var enabled = true
  var cardNum: String? = null
  @ManyToOne var credHolder: CredHolder? = null
  @ManyToMany var privs: MutableSet<Priv> = HashSet()
}
