package dalririx.jyutils.names2

import Name._

/**
 * Added for an assignment of a list value.
 */
case class ListValueName(name: String) extends Leaf
