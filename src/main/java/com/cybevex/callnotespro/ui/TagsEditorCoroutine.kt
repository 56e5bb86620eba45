package com.cybevex.callnotespro.ui

private suspend fun TagsEditorCoroutine(editor: ClientsEditor) {
    // All tag work is left to the editor's tagsEditor.
    editor.tagsEditor()
}
