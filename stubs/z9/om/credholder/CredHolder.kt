// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.credholder

import javax.persistence.Entity
import z9.om.DomainObj

@Entity
class CredHolder : DomainObj() {
  var name: String? = null
  var enabled = true
}
