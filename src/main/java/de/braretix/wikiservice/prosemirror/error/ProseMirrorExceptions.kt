/*
 * Unchecked exceptions for ProseMirror JSON that cannot be read.
 */
package de.braretix.wikiservice.prosemirror.error

/**
 * type is the unrecognized node or mark name.
 */
class UnknownNodeException(type: String) : RuntimeException("Unknown ProseMirror node or mark type '$type'.")

/**
 * The whole JSON map goes into the message.
 */
class MissingValueException(key: String, json: Map<String, *>) :
    RuntimeException("Missing or invalid value '$key' in ProseMirror JSON $json.")

class MissingAttributeException(nodeName: String, attr: String, attrs: Map<String, Any?>) :
    RuntimeException("Missing attribute '$attr' of ProseMirror node $nodeName in $attrs.")
