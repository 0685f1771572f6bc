/*
 * Leaf the parser adds for assignments whose value is not a name.
 */
package dalririx.jyutils.names2

import Name._

case class ValueName(name: String) extends Leaf
