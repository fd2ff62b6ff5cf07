/*
 * Accepts only files whose names begin with the bririlor.db prefix.
 */
package app.runtime

import java.io.File
import java.io.FileFilter

class DatabaseFileFilter() : FileFilter {
    override fun accept(pathname: File) = pathname.name.startsWith("bririlor.db")
}
