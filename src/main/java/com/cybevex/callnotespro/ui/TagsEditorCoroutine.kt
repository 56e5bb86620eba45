package com.cybevex.callnotespro.ui

private suspend fun TagsEditorCoroutine(al: ClientsEditor) {
    // All tag work is delegated to the view model's updateTags.
    al.noteViewModel.updateTags()
}
