/*
 * Checks that "key|default" lookups return the stored value when one exists and otherwise parse
 * the default, for ints, booleans and colors.
 */
package dalririx.core

import java.awt.Color

import org.junit.Assert._
import org.junit.Test

class PreferencesTest {

  @Test def storedValueWinsOverDefault() {
    Preferences.update("test.width", "7")
    // The stored "TRUE" must count as true, so the case of the stored value is ignored.
    Preferences.update("test.flag", "TRUE")
    Preferences.update("test.color", "#102030")
    assertEquals(7, Preferences.asInt("test.width|4"))
    assertTrue(Preferences.isTrue("test.flag|false"))
    assertEquals(new Color(0x10, 0x20, 0x30), Preferences.asColor("test.color|white"))
    assertTrue(Preferences.settingsFile.exists)
  }

  @Test def defaultServesWhenNothingIsStored() {
    // A key given without "|default" and stored nowhere yields null.
    assertNull(Preferences("test.missing"))
    assertEquals(4, Preferences.asInt("test.missing|4"))
    assertFalse(Preferences.isTrue("test.missing|False"))
    assertEquals(Color.green, Preferences.asColor("test.missing|green"))
    // A default may be a color name or a #RRGGBB hex value.
    assertEquals(new Color(0xCC6600), Preferences.asColor("test.missing|#CC6600"))
  }
}
