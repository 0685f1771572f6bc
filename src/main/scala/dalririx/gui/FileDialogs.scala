/*
 * Wraps one shared Swing file chooser in open and save helpers that return the chosen files, or an
 * empty array or null when the user cancels. The chooser is built lazily and starts in a folder
 * taken from the preferences. Each helper resets the chooser's selection and multi-selection mode
 * before showing it, because the shared instance keeps them between calls. The open and Python
 * save calls write the chosen file's folder back to "workpath", which initDir reads first; the
 * text save call does not.
 */
package dalririx.gui

import dalririx.core.{Preferences}
import dalririx.utils.SysInfo

import java.io.File
import javax.swing.filechooser.FileNameExtensionFilter
import scala.collection.mutable.ArrayBuffer
import scala.swing.FileChooser
import scala.swing.Dialog
import scala.swing.FileChooser.Result._
import scala.swing.Dialog.Result

object FileDialogs {
  
  /**
   * Gives true only for an existing directory, so an existing plain file gives false.
   */
  private def pathExists(path: String): Boolean = {
    val f = new File(path)
    f.exists() && f.isDirectory()
  }
  
  /**
   * Runs once, when the chooser is first built. A stored "workpath" wins; otherwise "workdir" is
   * used, unless it is null, empty or equal to SysInfo.jarPathN, in which case the user's home
   * directory is used.
   */
  protected lazy val initDir: File = {
    val workDir = Preferences("workdir")
    if (Preferences.isDefined("workpath")) new File(Preferences("workpath"))
        else {
         if (workDir == null || workDir == "" || workDir == SysInfo.jarPathN) new File(System.getProperty("user.home"))
         else new File(workDir) 
    }    
  }
 
  private val pyFilter = new FileNameExtensionFilter(UITexts("dialogs.pythonfiles|Python-Files"), "py")
  private val txtFilter = new FileNameExtensionFilter(UITexts("dialogs.textfiles|Text-Files"), "txt")
  
  protected lazy val fileChooser: FileChooser = new FileChooser {
      peer.addChoosableFileFilter(pyFilter)
      // The later setFileFilter call wins, so the Python filter is the one selected when the
      // dialog opens.
      peer.setFileFilter(txtFilter)
      peer.setFileFilter(pyFilter)
      peer.setCurrentDirectory(initDir)
    }
    
  /**
   * Appends the ending to the whole path, e.g. "notes" becomes "notes.py"; no dot is checked or
   * inserted.
   */
  protected def addExtension(f: File, ending: String = ".py") = new File(f.getPath + ending)
    
  def chooseOpenFile: Array[File] = {
    // Read on every call, because the shared chooser would otherwise keep the mode from the last
    // call.
    val multiFiles = Preferences.isTrue("multidoc|false")
    
    // Clears any name left over from an earlier dialog.
    fileChooser.selectedFile = new File("")
    fileChooser.multiSelectionEnabled = multiFiles
    
    if (fileChooser.showOpenDialog(null) == Approve) {
            val result = new ArrayBuffer[File]
           
            // If multi-selection is on but selectedFiles came back empty, the single selectedFile
            // branch is used instead.
            if (multiFiles && fileChooser.selectedFiles.nonEmpty) {            
              fileChooser.selectedFiles.foreach{ _f =>
                  // a missing file may have been named without its ".py" ending
                  val f = if (!_f.exists && !_f.getPath().toLowerCase().endsWith(".py")) addExtension(_f)
                          else _f          
              
                  // A file that still does not exist is reported and skipped, so the result can be
                  // empty even after Approve.
                  if (f.exists) result += f
                  else Dialog.showMessage(message = 
                    UITexts("message.filenotfound|File not found:\n'%s'").format(f.getPath()),
                      messageType = Dialog.Message.Error)
              }  
            }
            else {
              val _f = fileChooser.selectedFile
              val f = if (!_f.exists && !_f.getPath().toLowerCase().endsWith(".py")) addExtension(_f)
                      else _f          
              
              if (f.exists) result += f
              else Dialog.showMessage(message = 
                    UITexts("message.filenotfound|File not found:\n'%s'").format(f.getPath()),
                      messageType = Dialog.Message.Error)
            }            
                        
            // Only the first file sets "workpath": its own path if it is a directory, otherwise
            // its parent folder.
            if (result.nonEmpty) {
              Preferences.update("workpath", 
                                  if (result.head.isDirectory()) result.head.getAbsolutePath
                                  else result.head.getParentFile().getAbsolutePath())
            }
                        
            result.toArray
        } else Array()
  }
  
  def chooseSaveFile(curFile: File = null): File = {
    fileChooser.multiSelectionEnabled = false 
    if (curFile == null) 
      fileChooser.selectedFile = new File("")
    else fileChooser.selectedFile = curFile
      
    if (fileChooser.showSaveDialog(null) == Approve) { 
            var f = fileChooser.selectedFile
            // The check ignores case, so "A.PY" is kept as it is, while "a.txt" becomes
            // "a.txt.py".
            if (!f.getName.toLowerCase.endsWith(".py")) 
                 f = addExtension(f)
                 
                 
            val result = if (!f.exists) f 
                  else Dialog.showConfirmation(
                      message = UITexts("queries.overwrite|Shall I overwrite '%s'").format(f.getPath),
                      optionType = Dialog.Options.YesNoCancel) match
                    {
                        case Result.Yes => f
                        // No reopens the dialog with the same file preselected; that nested call
                        // returns the final choice, and cancelling there gives null.
                        case Result.No => chooseSaveFile(f)
                        case _ => null
                    }
            
            // Null means the user cancelled, so "workpath" is left as it was.
            if (result != null)
              Preferences.update("workpath", 
                                if (result.isDirectory()) result.getAbsolutePath
                                else result.getParentFile().getAbsolutePath())
            
            result
        } else null     
  }
  
  def chooseTxtSaveFile(curFile: File = null): File = {
    fileChooser.multiSelectionEnabled = false
    
    if (curFile == null) 
      fileChooser.selectedFile = new File("")
    else fileChooser.selectedFile = curFile
      
    // Works like chooseSaveFile but for .txt files, and it never updates "workpath".
    if (fileChooser.showSaveDialog(null) != Approve) return null                     
    
            var f = fileChooser.selectedFile
            if (!f.getName.toLowerCase.endsWith(".txt")) 
                 f = addExtension(f,".txt")              
                 
            if (!f.exists) f 
            else Dialog.showConfirmation(
                      message = UITexts("queries.overwrite|Shall I overwrite '%s'").format(f.getPath),
                      optionType = Dialog.Options.YesNoCancel) match
                    {
                        case Result.Yes => f
                        case Result.No => chooseTxtSaveFile(f)
                        case _ => null
                    }
  }
  
  def setPathToFile(filename: String) {
    
     try {     
       // Only preselects the name for the next dialog; any exception is swallowed, leaving the old
       // selection.
       fileChooser.selectedFile = new File(filename)
     }
     catch { case _: Throwable => }
  }
}
