package dalririx.jython

import org.python.core._

import scala.collection.JavaConverters._

import dalririx.core.DalriRix

/**
 * The names that the interpreter's namespace and Python's builtins offer for completion.
 */
object JythonNameTree {

  private var names: Array[String] = null

  def reset() { names = null }

  private def keys(dict: PyObject): Seq[String] = dict.asIterable.asScala.map(_.toString).toSeq

  /**
   * For a dotted prefix such as "math.sq", the attributes of math that start with "sq".
   */
  def getNameListForPrefix(prefix: String): Array[String] = {
    val idx = prefix.lastIndexOf('.')
    if (idx >= 0) {
      val path = prefix.take(idx).split('.')
      var obj = DalriRix.interpreter.namespace.__finditem__(path.head)
      for (attr <- path.tail if obj != null) obj = obj.__findattr__(attr)
      if (obj == null) Array()
      else keys(obj.__dir__()).filter(_.startsWith(prefix.drop(idx + 1))).distinct.sorted.toArray
    } else {
      if (names == null)
        names = (keys(DalriRix.interpreter.namespace) ++ keys(Py.getSystemState.builtins)).distinct.sorted.toArray
      names.filter(_.startsWith(prefix))
    }
  }
}
