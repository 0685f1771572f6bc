package dalririx.utils

import java.io.File

object SysInfo {

  lazy val osType: String = {
    val os = System.getProperty("os.name").toLowerCase
    if (os.startsWith("windows")) "windows" else if (os.startsWith("mac")) "mac" else "linux"
  }

  /**
   * The folder of the jar or classes folder the program runs from, with a trailing separator.
   */
  lazy val jarPathN: String = {
    val location = new File(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    location.getAbsoluteFile.getParent + File.separator
  }
}
