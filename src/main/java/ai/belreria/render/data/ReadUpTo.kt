package ai.belreria.render.data

import java.io.InputStream

// Read up to [max] bytes from a stream; fewer if the stream ends first.
fun InputStream.readUpTo(max: Int): ByteArray {
  val dst = ByteArray(max)
  var off = 0
  while (off < max) {
    val n = read(dst, off, max - off)
    if (n <= 0) break
    off += n
  }
  // Trim to the bytes actually read; an empty stream gives an empty array.
  return dst.copyOf(off)
}
