/*
 * Keeps the settings in one properties file in the user's home folder. The file is read once when
 * the object first loads and is rewritten in full on each update. The typed getters resolve a
 * "key|default" string through valueOf, so a missing key falls back to the text after the bar.
 */
package dalririx.core

import java.awt.Color
import java.io.{File, FileInputStream, FileOutputStream}
import java.util.Properties

/**
 * The settings, kept in one properties file in the user's home folder. Most getters take
 * "key|default": the stored value wins, else the default after the bar is used.
 */
object Preferences {

  val settingsFile = new File(System.getProperty("user.home"), ".dalririx.properties")

  private val props = new Properties()
  if (settingsFile.exists) {
    val in = new FileInputStream(settingsFile)
    try props.load(in) finally in.close()
  }

  def apply(key: String): String = props.getProperty(key)

  def isDefined(key: String): Boolean = props.containsKey(key)

  /**
   * Every call writes the whole file.
   */
  def update(key: String, value: String) {
    props.setProperty(key, value)
    val out = new FileOutputStream(settingsFile)
    try props.store(out, null) finally out.close()
  }

  /**
   * Splits at the first '|'. "gutter.textcolor|#4A1100" reads gutter.textcolor and falls back to
   * "#4A1100". Without a bar, a missing key gives "".
   */
  private def valueOf(keyAndDefault: String): String = {
    val idx = keyAndDefault.indexOf('|')
    val key = if (idx >= 0) keyAndDefault.take(idx) else keyAndDefault
    val value = apply(key)
    if (value != null) value else if (idx >= 0) keyAndDefault.drop(idx + 1) else ""
  }

  def isTrue(keyAndDefault: String): Boolean = valueOf(keyAndDefault).trim.equalsIgnoreCase("true")

  /**
   * A value that is not an integer makes toInt throw a NumberFormatException.
   */
  def asInt(keyAndDefault: String): Int = valueOf(keyAndDefault).trim.toInt

  private val colorNames = Map("white" -> Color.white, "black" -> Color.black, "green" -> Color.green)

  def asColor(keyAndDefault: String): Color = {
    val value = valueOf(keyAndDefault).trim
    // Only white, black and green are accepted by name, in any case. Anything else goes to
    // Color.decode, which throws on text it can't parse.
    colorNames.getOrElse(value.toLowerCase, Color.decode(value))
  }

  /**
   * Returns "" when workdir is unset or empty. Otherwise the result ends with a separator, so
   * callers can append a folder name directly.
   */
  def workingDirectory: String = {
    val dir = apply("workdir")
    if (dir == null || dir == "") ""
    else if (dir.endsWith(File.separator)) dir
    else dir + File.separator
  }
}
