package app.runtime

import java.io.File
import java.io.FileFilter

/**
 * Looks only at the file name, never the path or contents.
 */
class DatabaseFileFilter() : FileFilter {
    override fun accept(pathname: File) = X6.p_2.n0(pathname.name, "bririlor.db")
}
