/*
 * Tests DocumentManager and console behaviour at the level of the whole program. It opens library
 * modules, saves and restores a session of editors, and runs a program into the output pane. It
 * also checks how console streams sort text between the output and error panes. The tests write
 * the shared Preferences keys workdir and breaklonglines, which stay set for whatever runs next.
 */
package dalririx.gui

import java.io.{File, PrintStream}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.swing.TextArea

import dalririx.EDT
import dalririx.core.Preferences
import dalririx.jython.JythonOutputStream

class StartTest {

  @Test def openLibraryModules() {
    val workDir = Files.createTempDirectory("work").toFile
    new File(workDir, "Lib").mkdir()
    Files.write(new File(workDir, "Lib/shapes.py").toPath, "def square(a):\n    pass\n".getBytes)
    // Pointing workdir at the temporary folder lets openLibFile find shapes.py in its Lib
    // subfolder.
    Preferences.update("workdir", workDir.getPath)
    EDT {
      DocumentManager.openLibFile("shapes")
      assertEquals("def square(a):\n    pass\n", DocumentManager.current.text)
      assertEquals("shapes.py", DocumentManager.current.fileName)
      // "random" is not in the temporary Lib, yet it opens as the standard module. The tab title
      // and a clean state are checked as well.
      DocumentManager.openLibFile("random")
      assertTrue(DocumentManager.current.text.startsWith("\"\"\"Random variable generators."))
      assertEquals("random.py", DocumentManager.tabs.pages(DocumentManager.tabs.selection.index).title)
      assertFalse(DocumentManager.current.isDirty)
    }
  }

  @Test def sessionRoundTrip() {
    val file = File.createTempFile("saved", ".py")
    Files.write(file.toPath, "saved = 1\n".getBytes)
    // The editor count is taken before restoring, so the restored editors are the ones appended
    // after that count.
    val count = EDT {
      DocumentManager.open(file)
      DocumentManager.newDocument().text = "changed = 2\nprint changed"
      DocumentManager.saveSession()
      val count = DocumentManager.editors.length
      DocumentManager.restoreSession()
      count
    }
    val restored = DocumentManager.editors.drop(count)
    // The saved file returns with its path and text and not dirty. The unsaved document returns
    // with its text, no file, and still dirty.
    assertTrue(restored.exists(e => e.filePath == file.getPath && e.text == "saved = 1\n" && !e.isDirty))
    assertTrue(restored.exists(e => !e.hasFile && e.text == "changed = 2\nprint changed" && e.isDirty))
  }

  @Test def runPrintsIntoOutputPane() {
    val editor = EDT {
      MainWindow.visible = true
      val editor = DocumentManager.newDocument()
      editor.text = "for i in range(3):\n    print 'line', i\n"
      editor
    }
    // Output arrives later than runCode returns, so the test polls the output pane before
    // asserting.
    editor.runCode()
    EDT.waitFor(MainWindow.outputPane.text == "line 0\nline 1\nline 2\n")
    assertEquals("line 0\nline 1\nline 2\n", MainWindow.outputPane.text)
  }

  @Test def outputStreams() {
    val (output, errors) = (new TextArea, new TextArea)
    // An autoflushing PrintStream over ConsoleOutputStream sends the exception header and the
    // tab-indented "at" line to errors, and other lines to output.
    val jvm = new PrintStream(new ConsoleOutputStream(output, errors), true)
    jvm.println("plain \u00e4")
    jvm.println("Exception in thread \"main\" java.lang.RuntimeException")
    jvm.println("\tat Main.main")
    Preferences.update("breaklonglines", "true")
    val python = new JythonOutputStream(output, null)
    // The written list "[1, 2, ..., 40]" is 151 characters; with breaklonglines on it is split,
    // giving more than two output lines.
    python.write((1 to 40).mkString("[", ", ", "]"))
    EDT.waitFor(output.text.length > 100)
    assertEquals("Exception in thread \"main\" java.lang.RuntimeException\n\tat Main.main\n", errors.text)
    // new String(...getBytes) round-trips the expected text through the platform default charset
    // before comparing.
    assertTrue(output.text.startsWith(new String("plain \u00e4\n[1, 2,".getBytes)))
    assertTrue(output.text.split("\n").length > 2)
  }
}
