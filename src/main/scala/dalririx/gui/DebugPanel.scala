/*
 * Builds a vertical panel with a running-speed slider, a scrollable DebugViewPanel for the current
 * Python frame, and a row showing thread count and heap use. Moving the slider turns its position
 * into a delay for JythonInterpreter. update takes a PyFrame, plus an optional return value, and
 * passes it to the view and to a visible console window, then refreshes the resource labels. show
 * starts a Timer that refreshes those labels on the Swing event thread, and hide cancels it and
 * resets the speed to 0. All refreshing is skipped while the panel is hidden or the debugger
 * preference is off.
 */
package dalririx.gui

import debugger.DebugViewPanel
import swing.{ScrollPane, Orientation}
import swing.BoxPanel
import swing._

import swing.event._
import javax.swing.ToolTipManager
import scala.collection.JavaConversions._
import dalririx.jython._
import dalririx.core._
import java.util.{TimerTask, Timer}

import org.python.core.{PyObject, PyFrame}

class DebugPanel extends BoxPanel(Orientation.Vertical) {
  
  /**
   * Read once at construction, so changing the preference later has no effect on this panel.
   */
  protected val debugEnabled = !Preferences.isTrue("disabledebugger|false")

  border = Swing.EmptyBorder(4)

  lazy val debugNameDict = new JythonNameDict
  
    // Renders debugNameDict as HTML; clicking a link toggles that entry's collapse state and
    // renders the dictionary again.
    lazy val namePanel = new HtmlPane() {

      override def onNavigate(url: String) {
          toggleNameDictCollapse(url)
      }

      def updateContents {
        text = debugNameDict.asHtml(fontScale)
      }

      override def increaseFontSize() {
        // fontScale starts at 100 and moves in steps of 5, so it stays between 50 and 150.
        if(fontScale < 150) fontScale += 5
        updateContents
      }

      override def decreaseFontSize() {
        if(fontScale > 50) fontScale -= 5
        updateContents
      }

      minimumSize = new Dimension(120, 120)
      preferredSize = new Dimension(200, 200)

      var fontScale = 100
    }

  lazy val viewPanel = new DebugViewPanel()

  lazy val speedSlider = new Slider {
    min = 0
    max = JythonInterpreter.getMaxRunningSpeedValue
    majorTickSpacing = 1
    paintTicks = true
    paintLabels = true
    // Starts in the middle: with a max of 10 the value is 5, giving a delay of 5.
    value = (min + max)/2

    labels = Map(1 -> new Label(UITexts("debug.slow|Slow")), (max-1) -> new Label(UITexts("debug.fast|Fast")))
  }

  lazy val speedLabel = new Label(UITexts("debug.runspeed|Running speed") + ":" ) {
    xLayoutAlignment = -1.0
  }

  lazy val resLabel_Threads = new Label("Threads: /") {

    lazy val defaultDismissTimeout = ToolTipManager.sharedInstance.getDismissDelay()
    val initialDelayTimeout = ToolTipManager.sharedInstance.getInitialDelay()

    listenTo(mouse.moves)
    reactions += {
      case e: MouseEntered => {
        // Any Throwable here, including one from the thread listing, clears the tooltip.
        try {
          val threads = new Array[Thread](Thread.activeCount())
          Thread.enumerate(threads)
          tooltip = "<html>" + threads.map(t => f"${t.getName}  [${t.getState.toString}]" ).mkString("<br/>")
          // The tooltip shows at once and stays three times as long while hovering; MouseExited
          // restores both saved values.
          ToolTipManager.sharedInstance.setInitialDelay(0)
          ToolTipManager.sharedInstance.setDismissDelay(defaultDismissTimeout * 3)
        } catch {
          case j: Throwable => tooltip = null
        }
      }
      case e: MouseExited => {
        ToolTipManager.sharedInstance.setInitialDelay(initialDelayTimeout)
        ToolTipManager.sharedInstance.setDismissDelay(defaultDismissTimeout)
      }
    }
  }

  lazy val resLabel_Memory = new Label("Memory: /")

  lazy val resLabel_ = new Label("")

  lazy val resourcesBox = new BoxPanel(Orientation.Horizontal) {
    maximumSize = new Dimension(1024, resLabel_Threads.size.height+4)
    contents += resLabel_Threads
    contents += Swing.HStrut(24)
    contents += Swing.HGlue
    contents += resLabel_Memory
  }

  contents += speedLabel
  contents += speedSlider
  contents += Swing.VStrut(8)
  contents += new ScrollPane(viewPanel)

  contents += Swing.VStrut(4)
  contents += resourcesBox

  listenTo(speedSlider)

  reactions += {
    case ValueChanged(src) => {
      if (src == speedSlider)
        JythonInterpreter.runningSpeed = getRunSpeedValue
    }
  }

  // The slider grows towards "fast", while the interpreter expects a delay value
  def getRunSpeedValue = speedSlider.max - speedSlider.value

  /**
   * A null retValue selects the one-argument update.
   */
  def updateNameDict(frame: PyFrame, retValue: PyObject = null) {
    if(viewPanel != null && debugEnabled) {
      retValue match {
        case null => viewPanel.update(frame)
        case v => viewPanel.update(frame, v)
      }
    }
  }

  protected def toggleNameDictCollapse(item: String) {
    debugNameDict.toggleCollapse(item)
    namePanel.updateContents
  }

  lazy val runtime = Runtime.getRuntime

  def update(frame: PyFrame, retValue: PyObject = null) {
    if(visible && debugEnabled) {
      updateNameDict(frame, retValue)
      if(DalriRix.consoleWindow != null && DalriRix.consoleWindow.visible)
        DalriRix.consoleWindow.updateNameDict()
      // Uses integer division to MB; for example, 300 MB total and 120 MB free gives "Memory: 180
      // of 300".
      val tm = (runtime.totalMemory() / (1024L*1024L)).toInt
      val fm = (runtime.freeMemory() / (1024L*1024L)).toInt
      val mm = (runtime.maxMemory() / (1024L*1024L)).toInt

      resLabel_Threads.text = f"Threads: ${Thread.activeCount()}"
      resLabel_Memory.text = f"Memory: ${tm-fm} of ${tm} (max ${mm}) [MB]\n"
    }
  }

  /**
   * Refreshes only the resource labels, without touching frame views, so the timer can call it
   * without a frame.
   */
  protected def updateMini() {
    if(visible && debugEnabled) {
      val tm = (runtime.totalMemory() / (1024L*1024L)).toInt
      val fm = (runtime.freeMemory() / (1024L*1024L)).toInt
      val mm = (runtime.maxMemory() / (1024L*1024L)).toInt

      resLabel_Threads.text = f"Threads: ${Thread.activeCount()}"
      resLabel_Memory.text = f"Memory: ${tm-fm} of ${tm} (max ${mm}) [MB]\n"
    }
  }

  var timer: Timer = null

  def show {
    visible = true
    updateNameDict(null)
    JythonInterpreter.runningSpeed = getRunSpeedValue
    timer = new Timer()
    // The first refresh comes after 100 ms, then one every 2000 ms, handed to the Swing event thread.
    timer.schedule(new TimerTask {
      // TimerTask runs on the Timer's own thread, so the label updates are handed to the event
      // thread.
      override def run() { Swing.onEDT(updateMini()) }
    }, 100, 2000)
  }

  def hide {
    visible = false
    // Errors are swallowed, so calling hide when no timer exists still reaches the speed reset.
    try {
      timer.cancel()
      timer.purge()
      timer = null
    } catch {
      case t: Throwable =>
    }
    JythonInterpreter.runningSpeed = 0
  }

  def reloadNames {
    // Looks the texts up again through UITexts, so the labels pick up the current translations.
    speedSlider.labels = Map(1 -> new Label(UITexts("debug.slow|Slow")), (speedSlider.max-1) -> new Label(UITexts("debug.fast|Fast")))
    speedLabel.text = UITexts("debug.runspeed|Running speed") + ":"
  }

  def clear() {
    viewPanel.clear()
  }
  
  def updateFontSize() = viewPanel.updateFontSize()

}
