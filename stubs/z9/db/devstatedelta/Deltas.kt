// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect

/** A device aspect's new state and data; its evt is saved when the state changes. */
open class DevStateDelta(val aspect: DevAspect, val state: String?, val data: String? = null, val evtBuilder: EvtBuilder? = null)

class CommStateDelta(state: CommState, evtBuilder: EvtBuilder? = null, reason: CommOfflineReason? = null) :
  DevStateDelta(DevAspect.COMM, state.name, reason?.name, evtBuilder)

class CommEncryptionStateDelta(state: CommEncryptionState) : DevStateDelta(DevAspect.COMM_ENCRYPTION, state.name)

class ActivityStateDelta(aspect: DevAspect, state: ActivityState) : DevStateDelta(aspect, state.name)

class DataDelta(aspect: DevAspect, data: String?) : DevStateDelta(aspect, null, data)
