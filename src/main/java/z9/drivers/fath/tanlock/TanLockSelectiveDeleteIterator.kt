/*
 * A cursor that pages through each entry of selectiveDeleteClasses in turn. update moves it on,
 * and hasMore turns false once classIndex runs past the end of the list.
 */
package z9.drivers.fath.tanlock

/** Where the selective delete stands: the index into selectiveDeleteClasses, and the page. */
class TanLockSelectiveDeleteIterator {
  var classIndex = 0
  var page = 0

  fun hasMore() = classIndex < selectiveDeleteClasses.size

  /** nextPage null: on to the next class, at page 0 */
  fun update(nextPage: Int?) {
    if (nextPage == null) {
      classIndex++
      page = 0
    } else {
      page = nextPage
    }
  }

  override fun toString() = "TanLockSelectiveDeleteIterator(classIndex=$classIndex, page=$page)"
}
