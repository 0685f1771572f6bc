/*
 * Renders the interpreter's variables as an HTML page in which any value that has a __dict__
 * becomes a link. toggleCollapse flips a name in the expanded set, and the next asHtml call lists
 * that object's attributes indented under it. The companion's variables filter is also used by the
 * debugger's view.
 */
package dalririx.jython

import org.python.core._

import scala.collection.JavaConverters._
import scala.collection.mutable

import dalririx.core.DalriRix

/**
 * The interpreter's variables as an HTML page; an instance can be expanded to its attributes.
 */
class JythonNameDict {

  /**
   * Names the user has opened. They are kept across asHtml calls, so a name that leaves the
   * namespace and comes back is still open.
   */
  private val expanded = mutable.Set[String]()

  def toggleCollapse(name: String) {
    // remove returns false when the name is absent, so one call opens a closed name and closes an
    // open one.
    if (!expanded.remove(name)) expanded += name
  }

  private def escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  def asHtml(fontScale: Int): String = {
    val rows = for ((name, value) <- JythonNameDict.variables(DalriRix.interpreter.namespace)) yield {
      val attributes = value.__findattr__("__dict__")
      val label = if (attributes == null) s"<b>$name</b>" else s"<a href='$name'>$name</a>"
      val shown = if (attributes == null || !expanded(name)) Nil else JythonNameDict.variables(attributes)
      s"$label = ${escape(value.__repr__().toString)}" + shown.map {
        case (n, v) => s"<br>&nbsp;&nbsp;&nbsp;.$n = ${escape(v.__repr__().toString)}"
      }.mkString
    }
    // fontScale is a percentage, and the integer division truncates: 150 gives 18pt, 110 gives
    // 13pt.
    s"<html><body style='font-size: ${12 * fontScale / 100}pt'>${rows.mkString("<br>")}</body></html>"
  }
}

object JythonNameDict {

  /**
   * The variables of a namespace, sorted: no modules, functions, classes or names starting
   * with "_".
   */
  def variables(dict: PyObject): Seq[(String, PyObject)] =
    // Names are sorted before filtering, so rows appear alphabetically. A null from __finditem__
    // is dropped by the filter.
    dict.asIterable.asScala.map(_.toString).toSeq.sorted.map(name => (name, dict.__finditem__(name))).filter {
      case (name, value) => !name.startsWith("_") && value != null && !value.isCallable &&
        !value.isInstanceOf[PyModule] && !value.isInstanceOf[PyJavaPackage]
    }
}
