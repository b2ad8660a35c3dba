// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

annotation class NoObfuscate(val reason: NoObfuscateReason)
