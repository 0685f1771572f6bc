/*
 * A plain class holding one name string and extending Leaf.
 */
package dalririx.jyutils.names2

import dalririx.jyutils.names2.Name._

class InstanceName(val name: String) extends Leaf {
}
