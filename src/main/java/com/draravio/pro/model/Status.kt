/*
 * Lists states grouped by three flags. QUEUED belongs to none of them, so checks that use only
 * running, finished or pending never match it.
 */
package com.draravio.pro.model

enum class Status {
    READY, QUEUED, WAITING, SEARCHING, DOWNLOADING, CONVERTING, DONE, EXISTS, ERROR;
    val running get() = this == SEARCHING || this == DOWNLOADING || this == CONVERTING
    val finished get() = this == DONE || this == EXISTS
    val pending get() = this == READY || this == ERROR || this == WAITING
}
