/*
 * A suspending function object that loads a published legal document by type, delegating entirely
 * to readPublishedLegalDocument.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.readPublishedLegalDocument

private object PublishedLegalDocumentReader : suspend (String) -> PublicLegalDocument {
    override suspend fun invoke(docType: String): PublicLegalDocument = readPublishedLegalDocument(docType)
}
