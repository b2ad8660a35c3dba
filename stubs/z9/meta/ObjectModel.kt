// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
  fun <T> proxySafeCast(o: Any?, clazz: Class<T>): T? = clazz.cast(Hibernate.unproxy(o))
}
