/*
 * Models a tree of named scopes: branches keep children in maps, leaves keep none, and aliases
 * forward every lookup to another name. A dotted name is resolved one segment at a time, and a
 * simple name missing from a branch is looked up in its parent, so inner scopes see outer ones.
 * Children get their parent set when added or loaded, and full names are built by walking parents.
 * Pending FutureAssignment entries become aliases or plain values when resolveNames runs, so their
 * sources must be added first. Module lookups climb to a Root, which asks the shared package root.
 */
package dalririx.jyutils.names2

import scala.collection.mutable.{ArrayBuffer, Map => MMap}

abstract class Name {

  /**
   * Prefix search compares against this lowercased form, so a prefix containing capitals matches
   * nothing.
   */
  private[names2] def lc_name = name.toLowerCase

  var parent: Name = null
  val name: String
  /**
   * A Root's name is empty, so a child Bar of a Root has the full name ".Bar".
   */
  def getFullName: String = if (parent != null) parent.getFullName + "." + name else name

  def resolveNames() {}
  def dump() = println(toString)
  override def toString = getFullName
  def isCallable = false
  def isLeaf: Boolean

  def findName(itemName: String): Option[Name]
  def findNamesForPrefix(prefix: String): Array[String]

  /**
   * Climbs parents until a Root answers; a name with no parent yields None.
   */
  def findModule(moduleName: String): Option[Name] = if (parent == null) None else parent.findModule(moduleName)

}

object Name {

  val testProgram =
    """
    |class Bar():
    |  def foo(a, b, c=None, d=(1, 2, 3)):
    |     "DOCSTRING"
    |     x = "X-1"
    |     z = x
    |     if x < 0:   # Hallo
    |        pass
    |        while True:
    |           as
    |
    |#Here we have a comment
    |        y = x + 3
    |     return y
    |'''sdf'''
  """.stripMargin

  trait Expandable {
    def add(item: Name)
    def setDocString(doc: String)
    def findName(itemName: String): Option[Name]
    def findModule(moduleName: String): Option[Name]
  }

  object Root {
    lazy val packageRoot = new PersistentPackageRoot()
  }

  abstract class Branch extends Name {
    def getItems: collection.Map[String, Name]
    def isLeaf = false
    override def dump() {
      super.dump()
      getItems.values.foreach(item => item.dump())
    }

    /**
     * For "a.b" this finds "a" (possibly in an outer scope), then asks that result for "b", which
     * may itself fall back to that result's parents.
     */
    override def findName(itemName: String): Option[Name] = itemName match {
      case qualified if qualified.contains(".") => {
        val idx = itemName.indexOf(".")
        val result = findName(itemName.take(idx))
        if(result.isDefined) result.get.findName(itemName.drop(idx + 1)) else None
      }
      case simple => {
        val result = getItems.get(simple)
        if(result.isEmpty && parent != null) parent.findName(simple) else result
      }
    }

    /**
     * Only this branch's own items are scanned; there is no fallback to the parent here.
     */
    protected def doFindNamesForPrefix(prefix: String): Array[Name] = {
      val result = new ArrayBuffer[Name]()
      for(item <- getItems.values) {
        if(item.lc_name.startsWith(prefix)) result += item
      }
      return result.toArray
    }

    /**
     * Empty or null lists all children sorted; for "bar.fo" only the first segment is resolved,
     * and the rest after its dot is passed on as a new prefix.
     */
    override def findNamesForPrefix(prefix: String): Array[String] = prefix match {
      case q if(q == null || q == "") => getItems.values.map(_.name).toArray.sorted
      case q if(q contains '.') =>
        findName(q takeWhile(ch => ch != '.')) match {
          // Dropping item.name.length + 1 assumes the found name is exactly as long as the first
          // segment.
          case Some(item) => item.findNamesForPrefix(q drop (item.name.length + 1))
          case None => Array.empty[String]
        }
      case simple => doFindNamesForPrefix(prefix).map(_.name).sorted
    }
  }

  abstract class Leaf extends Name {
    def isLeaf = true
    override def findName(itemName: String): Option[Name] = None
    override def findNamesForPrefix(prefix: String) = Array.empty[String]
  }

  /**
   * The toString shows only the target's short name, not its full path.
   */
  case class Alias(name: String, reference: Name) extends Name {
    def isLeaf: Boolean = reference.isLeaf
    override def findName(itemName: String) = reference.findName(itemName)
    override def findNamesForPrefix(prefix: String): Array[String] = reference.findNamesForPrefix(prefix)
    override def toString = "%s -> %s".format(name, reference.name)
  }

  case class FutureAssignment (name: String, source: String, isCall: Boolean) extends Name {
    def isLeaf: Boolean = true

    // Turns the pending assignment into an alias of its source, or into a plain value if the source is unknown
    def resolve(): Name = if(parent == null) new ValueName(name) else {
      // The lookup starts in the enclosing scope and may climb further up, so a source defined in
      // an outer scope also resolves.
      val dest = parent.findName(source)
      if(dest.isDefined) Alias(name, dest.get) else new ValueName(name)
    }

    override def findName(itemName: String): Option[Name] = None
    override def findNamesForPrefix(prefix: String) = Array.empty[String]

    override def toString = if(isCall) "%s <- %s()".format(name, source) else "%s <- %s".format(name, source)
  }

  abstract class ClassLike extends Branch with Expandable {

    override def resolveNames() {
      items.keys.foreach(key => items(key) match {
        // Each pending assignment is swapped in place under its own key; any other item resolves
        // its own children.
        case f: FutureAssignment => items(key) = f.resolve()
        case item => item.resolveNames()
      })
    }

    override def add(item: Name) {
      if(item != null) {
        items(item.name) = item
        item.parent = this
      }
    }
    override def setDocString(doc: String) {}

    protected def loadItems(): MMap[String, Name]
    /**
     * Loaded on first access, including the first add, which forces loading before inserting;
     * loaded items get this branch as parent.
     */
    protected[names2] lazy val items: MMap[String, Name] = {
      val result = loadItems()
      for(item <- result.values) item.parent = this
      result
    }
    override def getItems = items
  }

  class Root extends Branch with Expandable {

    val name = ""

    override def resolveNames() {
      items.keys.foreach(key => items(key) match {
        case f: FutureAssignment => items(key) = f.resolve()
        case item => item.resolveNames()
      })
    }
    /**
     * Modules come from the one lazily built package root, shared by every Root.
     */
    override def findModule(moduleName: String) = Root.packageRoot.findName(moduleName)

    /**
     * The Root itself is not printed, since its full name is empty.
     */
    override def dump(): Unit = getItems.values.foreach(_.dump())

    def add(item: Name) {
      if(item != null) {
        items(item.name) = item
        item.parent = this
      }
    }
    def setDocString(doc: String) {}

    protected val items = MMap[String, Name]()
    override def getItems = items
  }

  /**
   * Accessing packageRoot between the separators forces its lazy construction there, before the
   * dump.
   */
  def main(args: Array[String]) = {
    println("*" * 50)
    val p = Root.packageRoot
    println("*" * 50)
    p.dump()
    println("*" * 50)
  }
}
