// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.dev

enum class DevPlatform { FATH_TANLOCK }

enum class DevMod { DOOR_FATH_TANLOCK, IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER }
