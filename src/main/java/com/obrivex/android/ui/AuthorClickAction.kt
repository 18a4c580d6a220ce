package com.obrivex.android.ui

import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikePerson

/**
 * Opens the author of the given person's like, or of a like row: only the actor id is handed over.
 */
private class AuthorClickAction(
  private val onAuthor: (String) -> Unit,
  private val actorId: String,
) : () -> Unit {
  constructor(onAuthor: (String) -> Unit, person: ReceivedLikePerson) : this(onAuthor, person.actorId)
  constructor(onAuthor: (String) -> Unit, row: ReceivedLike) : this(onAuthor, row.actorId)

  /**
   * Hands over only the actor id of the like's person.
   */
  override fun invoke() {
    this.onAuthor(this.actorId)
  }
}
