package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import java.time.Instant

data class ChapterPreviewDto(
    override val id: ChapterId,
    override val title: String,
    override val ancestors: List<AncestorDto>,
    override val isSubscribed: Boolean,
    override val updatedAt: Instant,
): PreviewDto<ChapterId>() {
    companion object {
        /**
         * Unlike the full DTO, the preview keeps updatedAt as an Instant, so no time zone is
         * applied here; ancestors are passed in as given.
         */
        fun Chapter.toPreviewDto(isSubscribed: Boolean, ancestors: List<AncestorDto>): ChapterPreviewDto = ChapterPreviewDto(
            id,
            title,
            ancestors,
            isSubscribed,
            updatedAt,
        )
    }
}
