// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om

import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.MappedSuperclass
import javax.persistence.Version

@MappedSuperclass
abstract class DomainObj {
  @Id @GeneratedValue var unid: Int? = null
  @Version var version: Int? = null
}

object ObjPropertyAuto {
  enum class Evt { evtDevRef, seqNo; val propertyName get() = name }
  enum class EvtDevRef { unid; val propertyName get() = name }
  enum class Controller { devMod; val propertyName get() = name }
}
