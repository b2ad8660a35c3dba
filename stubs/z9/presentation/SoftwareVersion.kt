// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.presentation

object SoftwareVersion {
  const val VERSION = "1.0-standin"
}
