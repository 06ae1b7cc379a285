/*
 * Inline Boolean extensions that run a block only when the receiver is true, or only when it is
 * false.
 */
@file:JvmName("WorkspaceRepositoryKt")

package dev.talratia.app.data.repository

inline fun Boolean.ifTrue(block: () -> Unit) {
  if (this) block()
}

inline fun Boolean.ifFalse(block: () -> Unit) {
  if (!this) block()
}
