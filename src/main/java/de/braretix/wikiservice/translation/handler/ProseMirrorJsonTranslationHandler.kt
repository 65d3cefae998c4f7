/*
 * Parses a ProseMirror JSON string into a node tree and exposes, under generated ids, the text and
 * listed attributes of node types found in TranslatableProseMirrorNode. It then writes
 * translations back into that same tree and serializes it again. init must run first, since it
 * builds the fields whose getter and setter closures point into the parsed nodes. A null input or
 * an empty document yields no fields, and getTranslation then returns the input unchanged.
 */
package de.braretix.wikiservice.translation.handler

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL
import de.braretix.wikiservice.translation.handler.prosemirror.TranslatableProseMirrorNode
import de.braretix.wikiservice.translation.model.TranslationContext
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import tools.jackson.module.kotlin.readValue

class ProseMirrorJsonTranslationHandler : TranslationHandler<String> {

    /**
     * Counter behind field ids "<field key>_<n>"; it is never reset, so ids stay unique across repeated
     * init calls on one instance, e.g. "content_0", "content_1", then "content_2" after a second init.
     */
    private var idSeq: Int = 0
    private var fieldData: String? = null
    private lateinit var proseMirrorDocument: PMDocument
    private lateinit var translatableFields: List<TranslatableField>

    override fun init(fieldData: String?, context: TranslationContext) {
        this.fieldData = fieldData
        if (fieldData == null) {
            this.translatableFields = emptyList()
            return
        }
        this.proseMirrorDocument = MAPPER.readValue<PMDocument>(fieldData)
        this.translatableFields = if (proseMirrorDocument.content.isNullOrEmpty()) {
            emptyList()
        } else {
            // Ids take the form "<context id>_<n>", so a context id of "content" gives
            // "content_0", "content_1", and so on.
            getTranslatableFields(proseMirrorDocument, context.id + "_")
        }
    }

    override fun getTranslatableData(): Map<String, String> = buildMap {
        translatableFields.forEach { put(it.id, it.getText()) }
    }

    override fun getTranslation(translatedData: Map<String, String>): String? {
        // With a null input, proseMirrorDocument was never assigned, so returning the stored
        // string here also avoids touching it.
        if (translatableFields.isEmpty()) return fieldData
        // An id missing from translatedData leaves that node's original text in place.
        translatableFields.forEach { field ->
            translatedData[field.id]?.let { field.setText(it) }
        }
        return MAPPER.writeValueAsString(proseMirrorDocument)
    }

    private fun getTranslatableField(node: PMNode, idPrefix: String): List<TranslatableField> {
        // An unlisted node type adds no fields itself, but collectTranslatableFields still visits
        // its children.
        val translatable = TranslatablePMNodeTypeMap[node.type] ?: return emptyList()
        return buildList {
            if (translatable.hasTranslatableText && node.text != null) {
                // Each field takes the next idSeq value, so numbering follows depth-first order: a
                // node's text first, then its attributes.
                add(TranslatableField(idPrefix + idSeq++, { node.text!! }, { node.text = it }))
            }
            node.attrs?.let { attrs ->
                translatable.translatableAttributes.forEach { attribute ->
                    val attrValue = attrs[attribute] ?: return@forEach
                    // Absent or null attribute values are skipped, and a non-string value is read
                    // with toString but written back as a string.
                    add(TranslatableField(idPrefix + idSeq++, { attrValue.toString() }, { attrs[attribute] = it }))
                }
            }
        }
    }

    private fun getTranslatableFields(doc: PMDocument, idPrefix: String): List<TranslatableField> = buildList {
        // Wrapping the root as a PMNode lets one recursion handle it, and sharing the content list
        // means setters change the real document.
        collectTranslatableFields(PMNode(doc.type, content = doc.content), this, idPrefix)
    }

    private fun collectTranslatableFields(node: PMNode, fields: MutableList<TranslatableField>, idPrefix: String) {
        fields.addAll(getTranslatableField(node, idPrefix))
        node.content?.forEach { collectTranslatableFields(it, fields, idPrefix) }
    }

    companion object {
        private val MAPPER = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
        private val TranslatablePMNodeTypeMap = TranslatableProseMirrorNode.entries.associateBy { it.type }

        private data class TranslatableField(val id: String, val getText: () -> String, val setText: (String) -> Unit)

        /**
         * NON_NULL keeps absent properties out of the output, so a round trip adds no null keys.
         */
        @JsonInclude(NON_NULL)
        private class PMDocument(var type: String, var content: List<PMNode>? = null)

        @JsonInclude(NON_NULL)
        private class PMNode(
            var type: String,
            var text: String? = null,
            var marks: List<PMMark>? = null,
            var content: List<PMNode>? = null,
            var attrs: MutableMap<String, Any?>? = null,
        )

        @JsonInclude(NON_NULL)
        private class PMMark(var type: String, var attrs: Map<String, Any?>? = null)
    }
}
