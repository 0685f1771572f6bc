package dalririx.xgraphics.fxutils

import java.io.InputStream

/**
 * Reads little-endian encoded numbers from an input stream.
 */
class DataInputStreamLE(val source: InputStream) {
  
  // Reads up to n bytes and combines them in little-endian order
  private def readBytesLE(n: Int): Long = {
    val buffer = Array.ofDim[Byte](n)
    val len = source.readNBytes(buffer, 0, n)
    var result = 0L
    
    // The highest-indexed byte is shifted in first, so buffer(0) ends lowest: bytes 0x34 0x12 give
    // 0x1234. At end of stream no byte is read and the result is 0.
    for (i <- 1 to len) {
      result = (result << 8) | (buffer(len - i) & 0xFF)
    }
    result
  }
  
  def readUnsignedShort(): Int = readBytesLE(2).toInt
  def readUnsignedInt(): Int = readBytesLE(4).toInt
  def readInt(): Int = readBytesLE(4).toInt
  def readFloat(): Float  = java.lang.Float.intBitsToFloat(readBytesLE(4).toInt)
  def readDouble(): Double = java.lang.Double.longBitsToDouble(readBytesLE(8))
  def skip(n: Long) = source.skip(n)
  
  /**
   * Consumes bytes up to and including the terminating zero byte, or to the end of the stream.
   */
  def skipASCIIZ(): Unit = {
    while (source.read() > 0) {}
  }
}
