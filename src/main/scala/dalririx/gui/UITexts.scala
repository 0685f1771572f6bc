package dalririx.gui

/**
 * The texts of the user interface. Each caller gives "key|default text"; there are no
 * translations, so the default text is returned.
 */
object UITexts {
  def apply(keyAndText: String): String = keyAndText.drop(keyAndText.indexOf('|') + 1)
}
