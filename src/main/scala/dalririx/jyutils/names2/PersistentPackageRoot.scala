package dalririx.jyutils.names2

import java.io.File

import scala.collection.mutable

import dalririx.core.Preferences
import dalririx.utils.SysInfo
import Name._

/**
 * The Python modules in the library folders: Lib in the working directory and in the program's
 * folder. A module's names are loaded when it is first asked for.
 */
class PersistentPackageRoot extends Branch {

  val name = ""

  class PythonModule(val name: String, path: String) extends Branch {
    lazy val items: mutable.Map[String, Name] = {
      val result = JythonModule.load(path)
      result.values.foreach(_.parent = this)
      result
    }
    override def getItems = items
  }

  private val items = mutable.Map[String, Name]()
  for (dir <- Seq(Preferences.workingDirectory, SysInfo.jarPathN).distinct) {
    val files = new File(dir + "Lib").listFiles()
    if (files != null)
      for (f <- files if f.getName.endsWith(".py") && !items.contains(f.getName.dropRight(3)))
        items(f.getName.dropRight(3)) = new PythonModule(f.getName.dropRight(3), f.getPath)
  }

  override def getItems = items

  override def dump(): Unit = items.values.foreach(_.dump())
}
