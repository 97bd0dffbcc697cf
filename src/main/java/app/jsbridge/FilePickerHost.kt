/*
 * Lets bridge code ask its Activity for picked files; MainActivity implements it.
 */
package app.jsbridge

import android.content.ClipData

/** The Activity that picks files for the page: the callback gets the picked items, empty when cancelled. */
interface FilePickerHost {
    fun pickFiles(isMultiple: Boolean, callback: (List<ClipData.Item>) -> Unit)
}
