package dev.talratia.app.ui.main

/** Новый текст документа с необязательным предупреждением и разметкой. */
data class DocumentChange(
    val source: String,
    val warning: String? = null,
    val markup: MarkupSnapshot? = null
)
