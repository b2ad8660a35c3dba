// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.drivers.apisync;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import z9.om.sync.SyncObjType;

/** What a door's lock holds of one domain object: the object's version last sent and the lock's id for it. */
@Entity
public class SyncStateElement {
  @Id @GeneratedValue public Integer unid;
  public Integer doorUnid;
  public SyncObjType syncObjType;
  public Integer objUnid;
  public Integer objVersion;
  public String remoteTag;
}
