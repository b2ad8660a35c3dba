// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.db

import java.util.Date
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.xml.DoorRef

class EvtBuilder(evtCode: EvtCode) {
  val evt = Evt().also { it.evtCode = evtCode; it.date = Date() }
  fun evtDevRef(doorRef: DoorRef) = apply { evt.evtDevRef = EvtDevRef().also { it.unid = doorRef.unid } }
  fun evtAccountRef(accountUnid: Int?) = apply { evt.evtAccountRef = accountUnid }
  fun evtPartitionRef(partitionUnid: Int?) = apply { evt.evtPartitionRef = partitionUnid }
  fun data(data: String?) = apply { evt.data = data }
}
