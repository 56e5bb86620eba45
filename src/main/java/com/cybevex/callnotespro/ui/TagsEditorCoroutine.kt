package com.cybevex.callnotespro.ui

private suspend fun TagsEditorCoroutine(al: ClientsEditor) {
    // All tag work is left to the editor's tagsEditor.
    al.tagsEditor()
}
