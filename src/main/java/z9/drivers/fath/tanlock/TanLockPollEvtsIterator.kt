package z9.drivers.fath.tanlock

/** The lock's log sqn to poll from. */
class TanLockPollEvtsIterator {
  /**
   * This is a mutable cursor: sqn starts at 0, and hasMore starts true.
   */
  var sqn = 0
  var hasMore = true
}
