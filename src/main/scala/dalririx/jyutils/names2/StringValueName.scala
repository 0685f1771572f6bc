/*
 * Leaf holding just a name, compared and hashed by that name.
 */
package dalririx.jyutils.names2

import Name._

case class StringValueName(name: String) extends Leaf
