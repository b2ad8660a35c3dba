/*
 * Tests of syncing the host to the lock. Cred holders become users, creds with a DoorAccessPriv
 * for the door become media, host changes are followed, and anything the host did not put on the
 * lock is removed. Each test changes the database and then waits until users() and media() on
 * TanLockStandIn match.
 */
package z9.drivers.fath.tanlock

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv

class TanLockSyncTest : TanLockTestBase() {

  @Test
  fun `with no sync state, users and media that the host did not put on the lock are removed`() {
    // A user and medium already on the lock at start, which the host never sent.
    lock.users[100] = User(100, "Stray", true)
    lock.media[101] = Medium(101, "999", 100, 2)
    val door = door()
    cred(holder("Carol"), "1234", door)
    runDriver()
    until("only the host's user and medium") { users().map { it.name } == listOf("Carol") && media().map { it.data } == listOf("1234") }
  }

  @Test
  fun `a cred holder becomes a user, replaced under a new id on rename or disable, with its media following`() {
    val door = door()
    val holder = holder("Bob")
    cred(holder, "5555", door)
    runDriver()
    until("user and medium") { media().size == 1 }
    val first = users().single()
    // The lock assigns the id, so it is copied from the result, and only the name and active flag
    // are compared.
    assertEquals(User(first.id, "Bob", true), first)
    // The medium refers to its user by the lock's id.
    assertEquals(first.id, media().single().userId)
    change(holder) { name = "Robert" }
    until("renamed under a new id, medium following") { users().singleOrNull()?.name == "Robert" && media().singleOrNull()?.userId == users().single().id }
    // The rename replaced the user rather than updating it.
    assertNotEquals(first.id, users().single().id)
    change(holder) { enabled = false }
    until("inactive, medium following") { users().singleOrNull()?.active == false && media().singleOrNull()?.userId == users().single().id }
  }

  @Test
  fun `a cred with a door-access priv becomes a medium that follows its card number, enabled state and existence`() {
    val door = door()
    val holder = holder("Eve")
    // An empty card number, and a cred with no priv for the door, must each give no medium.
    cred(holder, "", door)
    val cred = cred(holder, "1111", door)
    cred(holder, "7777", null)
    runDriver()
    until("medium of the cred with a card number, none for the empty one") { media().map { it.data } == listOf("1111") }
    change(cred) { cardNum = "2222" }
    until("new card number") { media().map { it.data } == listOf("2222") }
    change(cred) { enabled = false }
    until("disabled cred removed") { media().isEmpty() }
    change(cred) { enabled = true }
    until("enabled again") { media().size == 1 }
    change(cred) { privs.clear() }
    until("priv lost") { media().isEmpty() }
    change(cred) { privs.add(save(DoorAccessPriv().also { it.door = door })) }
    until("priv granted") { media().size == 1 }
    // A hard delete of the cred, not a disable.
    tx { session -> session.delete(session.get(Cred::class.java, cred.unid)) }
    until("deleted cred removed") { media().isEmpty() }
  }

  @Test
  fun `withdrawing a door-access priv removes the media of the creds that hold it`() {
    val door = door()
    val cred = cred(holder("Frank"), "3333", door)
    runDriver()
    until("medium") { media().size == 1 }
    val priv = tx { it.get(Cred::class.java, cred.unid).privs.single() }
    // The priv stays on the cred but loses its door.
    change(priv as DoorAccessPriv) { this.door = null }
    until("medium removed") { media().isEmpty() }
  }

  @Test
  fun `disabling a door wipes its lock, and enabling it again sends everything back`() {
    val door = door()
    cred(holder("Gina"), "8888", door)
    runDriver()
    until("user and medium") { media().size == 1 }
    // Disabling the door must empty the lock of users and media.
    change(door) { enabled = false }
    until("lock wiped") { users().isEmpty() && media().isEmpty() }
    change(door) { enabled = true }
    until("sent back") { users().map { it.name } == listOf("Gina") && media().map { it.data } == listOf("8888") }
  }
}
