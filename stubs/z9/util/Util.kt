// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.util

import z9.om.evt.Evt

object NullSafe {
  fun isNullOrBlank(s: String?) = s.isNullOrBlank()
}

object Logging {
  fun evtToString(evt: Evt) = "Evt(${evt.evtCode}, dev=${evt.evtDevRef?.unid}, seqNo=${evt.seqNo}, date=${evt.date}, cred=${evt.evtCredRef}, data=${evt.data})"
}
