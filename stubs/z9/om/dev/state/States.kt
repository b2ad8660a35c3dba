// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.dev.state

enum class DevAspect { COMM, COMM_ENCRYPTION, SOFTWARE_VERSION, EXTERNAL_0, MAC_ADDRESS, SERIAL_NUMBER, DOOR_UNLOCKED, DOOR_OPEN, SOFTWARE_UPDATE }

enum class CommState { ONLINE, OFFLINE }

enum class CommOfflineReason { GENERIC, NETWORK, AUTHENTICATION }

enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }

enum class ActivityState { ACTIVE, INACTIVE }
