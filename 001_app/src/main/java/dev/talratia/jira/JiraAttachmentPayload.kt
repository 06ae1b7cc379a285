/*
 * Pairs an issue key with the files that attachFiles uploads to that issue in one request.
 */
package dev.talratia.jira

import java.io.File

data class JiraAttachmentPayload(
    val issueKey: String,
    val files: List<File>,
)
