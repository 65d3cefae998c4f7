/*
 * Enumerates two cluster positions, primary and secondary, with no behaviour attached.
 */
package de.braretix.wikiservice.model

enum class ClusterPosition {
  PRIMARY,
  SECONDARY,
}
