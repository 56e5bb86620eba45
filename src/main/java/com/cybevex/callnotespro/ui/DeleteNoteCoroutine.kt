package com.cybevex.callnotespro.ui

private suspend fun DeleteNoteCoroutine(al: ClientsEditor) {
    // Deletes whichever note noteState holds at the moment this runs.
    al.mRepository.deleteNote(al.noteViewModel.noteState.value)

}
