/*
 * Each class fixes its own message, so a caller only picks the class. NoGranteeException is the
 * only one that takes a value.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.PermissionId

/*
 * Input the business rules refuse. They are IllegalArgumentExceptions, so they answer 400.
 */

class EmptyArticleTitleException : IllegalArgumentException("The article title must not be empty")

class EmptyChapterTitleException : IllegalArgumentException("The chapter title must not be empty")

class EmptyTitleOrDescriptionException : IllegalArgumentException("The wiki title and description must not be empty")

class WikiCoverImageNotImageException : IllegalArgumentException("The cover image must be an image")

class CircularyAncestryException : IllegalArgumentException("An item cannot be moved below itself")

class DuplicateArticleHeadingIdException : IllegalArgumentException("Two headings have the same id")

class MissingArticleHeadingIdException : IllegalArgumentException("A heading has no id")

class DuplicateGranteeIdException : IllegalArgumentException("A grantee is listed more than once")

/**
 * The permission id enters the message through its string form.
 */
class NoGranteeException(permissionId: PermissionId) : IllegalArgumentException("Permission $permissionId has no grantee")
