package com.obrivex.android.ui

import com.obrivex.android.platform.ReceivedLikePerson

/**
 * Opens the author of the given person's like.
 */
private class AuthorClickAction(
  private val onAuthor: (String) -> Unit,
  private val person: ReceivedLikePerson,
) : () -> Unit {
  /**
   * Hands over only the actor id of the like's person.
   */
  override fun invoke() {
    this.onAuthor(this.person.actorId)
  }
}
