/*
 * Collects the top-level module and package names that embedded Jython code can import. It starts
 * from a fixed seed list and adds four kinds of names: `.py` modules and one-level packages
 * bundled under `Lib/` in the jar holding `PySystemState`, Java packages known to Jython's package
 * manager, `.py` files in the `Lib` folders beside the application jar and the working directory,
 * and root-level `.py` entries of jars in those folders. `getBasePackages` merges all of these
 * into one sorted array. Each collector swallows every `Throwable`, so a source that fails adds no
 * names.
 */
package dalririx.jyutils.names

import org.python.core._

import scala.collection.mutable.ArrayBuffer
import java.util.zip.ZipFile
import java.io.File

import dalririx.core.Preferences
import dalririx.utils.SysInfo

object PackageFinder {

  /**
   * Lazy, so the bundled jar is scanned once, on first use, and every later `getBasePackages` call
   * reuses the result.
   */
  protected lazy val basePythonPackages: Array[String] = {
    val result = ArrayBuffer("__future__", "math", "sys", "os")
    getBasePythonPackages(result)
    result.toArray
  }

  def getBaseJavaPackages(buffer: ArrayBuffer[String]) {
    try {
      // Asks Jython's package manager to list the top-level Java packages; entries that are not
      // `PyString` are ignored.
      val tl = PySystemState.packageManager.topLevelPackage
      val pcks = PySystemState.packageManager.doDir(tl, false, false)
      if (pcks != null) {
        val len = pcks.__len__()
        if (len > 0) {
          for (i <- 0 until len)
            pcks.__getitem__(i) match {
              case name: PyString =>
                buffer += name.asString
              case _ =>
            }
        }
      }
    } catch {
      case t: Throwable =>
    }

  }

  def getBasePythonPackages(buffer: ArrayBuffer[String]) {
    try {
      // Finds the jar through `PySystemState`'s code source; if that location is not a zip file,
      // the constructor throws and the buffer keeps only what was added before.
      val myJarFile = new ZipFile(new File(classOf[PySystemState].getProtectionDomain.getCodeSource.getLocation.toURI))
      val zipEntries = myJarFile.entries
      try while (zipEntries.hasMoreElements) {
        val entry = zipEntries.nextElement
        var name = entry.getName
        if (name.startsWith("Lib/") && name.endsWith(".py")) {
          // For example, `Lib/json/__init__.py` becomes `json/__init__`, has one slash, and is
          // added as `json`; `Lib/os.py` becomes `os`, which duplicates a seed name.
          name = name.drop(4).dropRight(3)
          // This test also rejects a package directory whose name starts with an underscore.
          if (!name.startsWith("_")) {
            val slashCount = name.count(_ == '/')
            if (slashCount == 0) {
              buffer += name
            } else if (name.endsWith("/__init__") && slashCount == 1) {
              buffer += name.dropRight(9)
            }
          }
        }
      } finally myJarFile.close()
    } catch {
      case t: Throwable =>
    }
  }

  private def findFilesInPath(buffer: ArrayBuffer[String], path: String) {
    val folder = new File(path)
    if (folder.exists) {
      folder.listFiles().map(item => (item, item.getName.toLowerCase())).foreach {
        case (item, name) =>
          if (name.endsWith(".py")) {
            println(item.getName.dropRight(3))
            buffer += item.getName.dropRight(3)
          } else if (name.endsWith(".jar")) {
            val jarFile = new ZipFile(item)
            val zipEntries = jarFile.entries
            try while (zipEntries.hasMoreElements) {
              val entry = zipEntries.nextElement
              val name = entry.getName
              // Only entries at the jar's root count; modules inside folders of these jars are not
              // listed.
              if (name.toLowerCase().endsWith(".py") && !name.contains('/'))
                buffer += name.dropRight(3)
            } finally jarFile.close()
          }
      }
    }
  }

  def getExtPythonPackages(buffer: ArrayBuffer[String]) {
    try {
      val jarDir = SysInfo.jarPathN
      val workDir = Preferences.workingDirectory
      findFilesInPath(buffer, jarDir+"Lib")
      // The working directory is scanned only when it is set and differs from the jar directory,
      // so the same `Lib` folder is not read twice.
      if (workDir != "" && workDir != jarDir)
        findFilesInPath(buffer, workDir+"Lib")
    } catch {
      case t: Throwable =>
    }
  }

  def getBasePackages(): Array[String] = {
    val result = ArrayBuffer[String]()
    result ++= basePythonPackages
    getBaseJavaPackages(result)
    getExtPythonPackages(result)
    // Sorted as plain strings; names coming from several sources, such as `os`, appear more than
    // once.
    result.sorted.toArray
  }
}
