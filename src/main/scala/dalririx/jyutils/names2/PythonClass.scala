package dalririx.jyutils.names2

import scala.collection.mutable

import Name._

/**
 * A class of the program; its items start as the names it inherits from its base class.
 */
class PythonClass(val name: String, val baseClass: Branch) extends ClassLike {

  def this(name: String) = this(name, null)

  override protected def loadItems(): mutable.Map[String, Name] =
    if (baseClass == null) mutable.Map() else mutable.Map() ++ baseClass.getItems
}
