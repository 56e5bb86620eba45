/*
 * Deletes from the repository whichever note the editor's view model currently holds.
 */
package com.cybevex.callnotespro.ui

private suspend fun DeleteNoteCoroutine(editor: ClientsEditor) {
    editor.mRepository.deleteNote(editor.noteViewModel.noteState.value)

}
