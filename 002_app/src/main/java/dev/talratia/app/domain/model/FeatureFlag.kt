/*
 * Feature flag keys; this enum declares a single entry, JIRA.
 */
package dev.talratia.app.domain.model

enum class FeatureFlag { JIRA }
