// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.dev.actions

import z9.om.softwareupdate.SoftwareUpdate

class DoorMomentaryUnlockDevActionParams

class SoftwareUpdateDevActionParams(var softwareUpdate: SoftwareUpdate?)
