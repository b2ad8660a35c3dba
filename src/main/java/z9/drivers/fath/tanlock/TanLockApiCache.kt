/*
 * Keeps a local copy of the lock's users and media, keyed by the ids the lock gave them. load
 * fills it, and the create, update and delete calls keep it current afterwards. TreeMap keeps
 * allUser and allMedium in ascending id order.
 */
package z9.drivers.fath.tanlock

import java.util.TreeMap
import z9.drivers.fath.tanlock.api.TanLockApi
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User

/** The users and media that the lock holds, by id. */
class TanLockApiCache {
  private val users = TreeMap<Int, User>()
  private val media = TreeMap<Int, Medium>()

  val allUser: List<User> get() = users.values.toList()
  val allMedium: List<Medium> get() = media.values.toList()

  fun load(api: TanLockApi) {
    users.clear()
    media.clear()
    // Entries from the lock must carry an id; a null id throws here.
    loadPages({ api.getUsers(it) }) { users[it.id!!] = it }
    loadPages({ api.getMediums(it) }) { media[it.id!!] = it }
  }

  private fun <T> loadPages(getPage: (Int) -> List<T>, put: (T) -> Unit) {
    var page = 0
    do {
      val list = getPage(page++)
      list.forEach(put)
    } while (list.size >= 1000)
  }

  fun getUser(id: Int) = users[id]
  fun getMedium(id: Int) = media[id]
  fun createUser(user: User) { users[user.id!!] = user }
  fun updateUser(user: User) { users[user.id!!] = user }
  fun deleteUser(id: Int) { users.remove(id) }
  fun createMedium(medium: Medium) { media[medium.id!!] = medium }
  fun updateMedium(medium: Medium) { media[medium.id!!] = medium }
  fun deleteMedium(id: Int) { media.remove(id) }
}
