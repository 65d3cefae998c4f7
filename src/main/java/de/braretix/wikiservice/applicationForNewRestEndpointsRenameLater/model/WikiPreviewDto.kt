package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.model.WikiId
import java.time.Instant

data class WikiPreviewDto(
        override val id: WikiId,
        override val title: String,
        override val isSubscribed: Boolean,
        override val updatedAt: Instant,
) : PreviewDto<WikiId>() {

    /**
     * A wiki is a root item, so its preview has no ancestors.
     */
    override val ancestors: List<AncestorDto> = emptyList()

    companion object {
        fun WikiPreview.toDto(): WikiPreviewDto = WikiPreviewDto(
                id,
                title,
                isSubscribed,
                updatedAt,
        )

        // A Wiki carries no subscription state, so the caller supplies it for the current viewer.
        fun Wiki.toPreviewDto(isSubscribed: Boolean): WikiPreviewDto = WikiPreviewDto(
                id,
                title,
                isSubscribed,
                updatedAt,
        )
    }
}
