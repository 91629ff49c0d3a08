/*
 * Function object that passes each link string to importer.setLink.
 */
package com.draravio.pro.ui

import com.draravio.pro.download.Importer

private class ImporterLinkSetter(private val importer: Importer) : (String) -> Unit {
    override fun invoke(link: String) { importer.setLink(link) }
}
