// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.evt

import java.util.Date
import javax.persistence.AttributeOverride
import javax.persistence.Column
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import z9.om.DomainObj

enum class EvtCode { DOOR_ONLINE, DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED, SOFTWARE_UPDATE, SOFTWARE_UPDATE_FAILED }

@Entity
class Evt : DomainObj() {
  var evtCode: EvtCode? = null
  var date: Date? = null
  var seqNo: Long? = null
  @Embedded @AttributeOverride(name = "unid", column = Column(name = "evtDevUnid"))
  var evtDevRef: EvtDevRef? = null
  var evtAccountRef: Int? = null
  var evtPartitionRef: Int? = null
  var evtCredRef: Int? = null
  var data: String? = null
}

@Embeddable
class EvtDevRef {
  var unid: Int? = null
}
