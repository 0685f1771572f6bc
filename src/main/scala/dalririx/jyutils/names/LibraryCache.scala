/*
 * Builds and caches name trees of importable modules, which supply the names inside a module.
 * loadModule is the entry point. It first checks the shared cache, keyed by source. Otherwise it
 * tries to parse a Python file from the Lib resources, then falls back to resolving the name as a
 * Java package through Jython's package manager. A non-null result is stored in the cache, while
 * null results are never stored, so a failed lookup repeats on every later call. initialize starts
 * a background actor that fills the cache in advance with a fixed set of modules, chosen by a
 * preference.
 */
package dalririx.jyutils.names

import org.python.core.{PyJavaPackage, PySystemState}

import scala.actors.Actor._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

import dalririx.core.Preferences
import dalririx.jyutils.names.Name.{FunctionName, JavaClass, JavaPackage, Package}

object LibraryCache {

  /**
   * Entries here are returned by loadModule as they stand, so math, sys and os are never parsed
   * from Lib resources. Every math member, pi and e included, gets the parameter "x"; sys and os
   * members get none.
   */
  // Concurrent, as initialize preloads modules on an actor while the editor looks modules up.
  val cache: mutable.Map[String, Name] = scala.collection.concurrent.TrieMap[String, Name](
    "math" -> Package(
      "math",
      "",
      Array(
        "ceil",
        "copysign",
        "fabs",
        "factorial",
        "floor",
        "fmod",
        "frexp",
        "fsum",
        "isinf",
        "isnan",
        "ldexp",
        "modf",
        "trunc",
        "exp",
        "expm1",
        "log",
        "log1p",
        "log10",
        "pow",
        "sqrt",
        "acos",
        "asin",
        "atan",
        "atan2",
        "cos",
        "hypot",
        "sin",
        "tan",
        "degrees",
        "radians",
        "acosh",
        "asinh",
        "atanh",
        "cosh",
        "sinh",
        "tanh",
        "erf",
        "erfc",
        "gamma",
        "lgamma",
        "pi",
        "e"
      ).map(s => FunctionName(s, "x"))
    ),
    "sys" -> Package(
      "sys",
      "",
      Array(
        "__displayhook__",
        "__excepthook__",
        "__stderr__",
        "__stdin__",
        "__stdout__",
        "_clear_type_cache",
        "_current_frames",
        "_getframe",
        "api_version",
        "argv",
        "builtin_module_names",
        "byteorder",
        "call_tracing",
        "copyright",
        "displayhook",
        "dllhandle",
        "dont_write_bytecode",
        "exc_clear",
        "exc_info",
        "exc_traceback",
        "exc_type",
        "exc_value",
        "excepthook",
        "exec_prefix",
        "executable",
        "exit",
        "exitfunc",
        "flags",
        "float_info",
        "float_repr_style",
        "getcheckinterval",
        "getdefaultencoding",
        "getdlopenflags",
        "getfilesystemencoding",
        "getprofile",
        "getrecursionlimit",
        "getrefcount",
        "getsizeof",
        "gettrace",
        "getwindowsversion",
        "hexversion",
        "last_traceback",
        "last_type",
        "last_value",
        "long_info",
        "maxint",
        "maxsize",
        "maxunicode",
        "meta_path",
        "modules",
        "path",
        "path_hooks",
        "path_importer_cache",
        "platform",
        "prefix",
        "ps1",
        "ps2",
        "py3kwarning",
        "setcheckinterval",
        "setdefaultencoding",
        "setdlopenflags",
        "setprofile",
        "setrecursionlimit",
        "settrace",
        "settscdump",
        "stderr",
        "stdin",
        "stdout",
        "subversion",
        "tracebacklimit",
        "version",
        "version_info",
        "warnoptions",
        "winver"
      ).map(s => FunctionName(s, ""))
    ),
    "os" -> Package(
      "os",
      "",
      Array(
        "EX_CANTCREAT",
        "EX_CONFIG",
        "EX_DATAERR",
        "EX_IOERR",
        "EX_NOHOST",
        "EX_NOINPUT",
        "EX_NOPERM",
        "EX_NOTFOUND",
        "EX_NOUSER",
        "EX_OK",
        "EX_OSERR",
        "EX_OSFILE",
        "EX_PROTOCOL",
        "EX_SOFTWARE",
        "EX_TEMPFAIL",
        "EX_UNAVAILABLE",
        "EX_USAGE",
        "F_OK",
        "O_APPEND",
        "O_ASYNC",
        "O_BINARY",
        "O_CREAT",
        "O_DIRECT",
        "O_DIRECTORY",
        "O_DSYNC",
        "O_EXCL",
        "O_EXLOCK",
        "O_NDELAY",
        "O_NOATIME",
        "O_NOCTTY",
        "O_NOFOLLOW",
        "O_NOINHERIT",
        "O_NONBLOCK",
        "O_RANDOM",
        "O_RDONLY",
        "O_RDWR",
        "O_RSYNC",
        "O_SEQUENTIAL",
        "O_SHLOCK",
        "O_SHORT_LIVED",
        "O_SYNC",
        "O_TEMPORARY",
        "O_TEXT",
        "O_TRUNC",
        "O_WRONLY",
        "P_DETACH",
        "P_NOWAIT",
        "P_NOWAITO",
        "P_OVERLAY",
        "P_WAIT",
        "R_OK",
        "SEEK_CUR",
        "SEEK_END",
        "SEEK_SET",
        "TMP_MAX",
        "WCONTINUED",
        "WCOREDUMP",
        "WEXITSTATUS",
        "WIFCONTINUED",
        "WIFEXITED",
        "WIFSIGNALED",
        "WIFSTOPPED",
        "WNOHANG",
        "WSTOPSIG",
        "WTERMSIG",
        "WUNTRACED",
        "W_OK",
        "X_OK",
        "_exit",
        "abort",
        "access",
        "altsep",
        "chdir",
        "chflags",
        "chmod",
        "chown",
        "chroot",
        "close",
        "closerange",
        "confstr",
        "confstr_names",
        "ctermid",
        "curdir",
        "defpath",
        "devnull",
        "dup",
        "dup2",
        "environ",
        "error",
        "execl",
        "execle",
        "execlp",
        "execlpe",
        "execv",
        "execve",
        "execvp",
        "execvpe",
        "extsep",
        "fchdir",
        "fchmod",
        "fchown",
        "fdatasync",
        "fdopen",
        "fork",
        "forkpty",
        "fpathconf",
        "fstat",
        "fstatvfs",
        "fsync",
        "ftruncate",
        "getcwd",
        "getcwdu",
        "getegid",
        "getenv",
        "geteuid",
        "getgid",
        "getgroups",
        "getloadavg",
        "getlogin",
        "getpgid",
        "getpgrp",
        "getpid",
        "getppid",
        "getresgid",
        "getresuid",
        "getsid",
        "getuid",
        "initgroups",
        "isatty",
        "kill",
        "killpg",
        "lchflags",
        "lchmod",
        "lchown",
        "linesep",
        "link",
        "listdir",
        "lseek",
        "lstat",
        "major",
        "makedev",
        "makedirs",
        "minor",
        "mkdir",
        "mkfifo",
        "mknod",
        "name",
        "nice",
        "open",
        "openpty",
        "pardir",
        "pathconf",
        "pathconf_names",
        "pathsep",
        "pipe",
        "plock",
        "popen",
        "popen2",
        "popen3",
        "popen4",
        "putenv",
        "read",
        "readlink",
        "remove",
        "removedirs",
        "rename",
        "renames",
        "rmdir",
        "sep",
        "setegid",
        "seteuid",
        "setgid",
        "setgroups",
        "setpgid",
        "setpgrp",
        "setregid",
        "setresgid",
        "setresuid",
        "setreuid",
        "setsid",
        "setuid",
        "spawnl",
        "spawnle",
        "spawnlp",
        "spawnlpe",
        "spawnv",
        "spawnve",
        "spawnvp",
        "spawnvpe",
        "startfile",
        "stat",
        "stat_float_times",
        "statvfs",
        "strerror",
        "symlink",
        "sysconf",
        "sysconf_names",
        "system",
        "tcgetpgrp",
        "tcsetpgrp",
        "tempnam",
        "times",
        "tmpfile",
        "tmpnam",
        "ttyname",
        "umask",
        "uname",
        "unlink",
        "unsetenv",
        "utime",
        "wait",
        "wait3",
        "wait4",
        "waitpid",
        "walk",
        "write"
      ).map(s => FunctionName(s, ""))
    )
  )

  def initialize(): Unit = {
    // When the preference is true, music, midi, gui, audio and zipf are loaded in advance;
    // otherwise the robot, turtle and game set is. Either way the loop runs on an actor, so
    // initialize returns at once and its only effect is the entries it leaves in cache.
    if (Preferences.isTrue("jemmode|False")) {
      actor {
        for (name <- Array("music", "midi", "gui", "audio", "zipf")) {
          loadModule(name, name)
        }
      }
    }
    else {
      actor {
        for (name <- Array("gturtle", "raspisim", "simrobot", "nxtrobot", "ev3robot", "gamegrid"))
          loadModule(name, name)
      }
    }
  }

  /**
   * name only labels a freshly parsed Python package, while source drives the resource path, the
   * Java lookup and the cache key.
   */
  def loadModule(name: String, source: String): Name = {
    // The cache is keyed by source, not name, so the first caller fixes the label. For example, if
    // initialize already loaded "gturtle", loadModule("t", "gturtle") returns the Package named
    // "gturtle".
    if (cache.contains(source))
      cache(source)
    else {
      System.out.flush()
      // The parsed Python module wins over a Java package of the same dotted name; the Java path
      // is tried only when this is null.
      val res: Name = _loadModule(name, source)
      if (res != null) {
        cache(source) = res
        res
      }
      else {
        // No Python module found: fall back to a Java package
        val jRes: Name = _loadJavaPackage(source)
        // A miss on both paths leaves no entry, so the caller gets null and the next call reads
        // the resource and queries the package manager again.
        if (jRes != null)
          cache(source) = jRes
        jRes
      }
    }
  }

  /**
   * loadResource returns null when the file is missing or fails to parse, so both cases end in the
   * final match arm.
   */
  def _loadModule(name: String, source: String): Name = {
    loadResource(source) match {
      case x: Name.Record => {
        val items = ArrayBuffer[Name]()
        // Members whose names start with "_" are dropped, as is any member whose name matches the
        // first element of an entry in PyToken.builtins.
        for (item <- x.items if !item.name.startsWith("_") && !PyToken.builtins.exists(_._1 == item.name))
          items += item
        // Sorting by cmpName gives the package a fixed member order regardless of the order of
        // definitions in the file.
        Package(name, "", items.sortBy(s => s.cmpName).toArray)
      }
      // Any parse result that is not a Record, including null, gives null, which sends loadModule
      // to the Java package path.
      case _ => null
    }
  }

  def _loadJavaPackage(source: String): Name = {
    try {
      // Only a PyJavaPackage yields a result; a class or an unknown name resolved here falls to
      // the null arm.
      PySystemState.packageManager.lookupName(source) match {
        case pjp: PyJavaPackage => {
          val items = ArrayBuffer[Name]()
          // Entries in the package's dict that are themselves packages become JavaPackage with a
          // full dotted path, such as "java" plus "util" giving "java.util"; every other entry
          // becomes a bare SimpleName.
          for (itemObj <- pjp.__dict__.keys().toArray; item = itemObj.asInstanceOf[String])
            pjp.__dict__.__finditem__(item) match {
              case _: PyJavaPackage => items += JavaPackage(item, source + "." + item)
              case _ => items += Name.SimpleName(item)
            }
          // Class names from clsSet become JavaClass entries with their dotted path. For source
          // "java.util", the package label below is source.drop(5), which is "util"; with no dot,
          // lastIndexOf gives -1, drop(0) keeps the whole name.
          for (itemObj <- pjp.clsSet.keys().toArray; item = itemObj.asInstanceOf[String])
            items += new JavaClass(item, source + "." + item, null)
          // Named after its last segment, as Record.findName walks a dotted path one segment at a time.
          Package(source.drop(source.lastIndexOf('.') + 1), "", items.sortBy(s => s.cmpName).toArray)
        }
        case _ => null
      }
    }
    catch {
      // Any throwable from the lookup, the dict access or the String casts turns into null instead
      // of reaching the caller.
      case _: Throwable => null
    }
  }

  private def loadResource(name: String): Name = {
    try {
      // Dots become directories, so "a.b" is looked up as "Lib/a/b.py" through the class loader
      // that loaded this object; a missing resource gives null.
      val res = getClass.getClassLoader.getResource("Lib/%s.py".format(name.replace('.', '/')))
      if (res == null) null
      else {
        val source = scala.io.Source.fromURL(res)("UTF-8")
        // The file is read as UTF-8 and joined with "\n", and the source is closed even when
        // building PythonSource throws.
        val pySrc = try new PythonSource(new TextSource(source.getLines().mkString("\n"))) finally source.close()
        val pyParser = new PythonParser(pySrc)
        // The parse result is returned as whatever Name the parser builds; only _loadModule
        // decides whether it is a usable Record.
        pyParser.parse()
      }
    }
    catch {
      // Read and parse failures of any kind turn into null, so a module that fails to parse is
      // treated like a missing module.
      case _:Throwable => null
    }
  }
}
