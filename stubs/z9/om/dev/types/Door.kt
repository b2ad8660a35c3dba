// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.dev.types

import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import z9.om.DomainObj
import z9.om.dev.DevMod

@Entity
class Door : DomainObj() {
  var name: String? = null
  var devMod: DevMod? = null
  var enabled = true
  var address: String? = null
  var port: Int? = null
  var username: String? = null
  var password: String? = null
  var disableEncryption: Boolean? = null
  var accountUnid: Int? = null
  var partitionUnid: Int? = null
  @Embedded var tanLockDoorDevModConfig = TanLockDoorDevModConfig()
}

@Embeddable
class TanLockDoorDevModConfig {
  var tamLegicEnabled = true
  var tamLegicLoopAppEnabled = false
}

@Entity
class Controller : DomainObj() {
  var name: String? = null
  var devMod: DevMod? = null
}
