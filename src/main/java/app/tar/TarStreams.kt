package app.tar

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/** The runtime installer reads tar archives with commons-compress. */
typealias TarEntry = TarArchiveEntry
typealias TarInputStream = TarArchiveInputStream

/** The entry's type flag as its header holds it: '0' file, '1' hard link, '2' symlink, '5' directory. */
val TarEntry.typeflag: Byte get() = linkFlag
