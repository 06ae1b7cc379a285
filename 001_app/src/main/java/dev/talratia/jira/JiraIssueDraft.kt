/*
 * Holds the fields createIssue sends; the plain-text description is split into paragraphs there.
 */
package dev.talratia.jira

data class JiraIssueDraft(
    val projectKey: String,
    val summary: String,
    val description: String,
    val issueType: String,
)
