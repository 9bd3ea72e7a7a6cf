/*
 * Holds the sync worker time budget (95 seconds) and a test matching exactly two shared sync push
 * types.
 */
package com.lormevia.app.lormevia_app

const val SYNC_WORKER_BUDGET_MS = 95_000L

fun isSharedSyncPushType(type: String): Boolean =
  type == "FAMILY_SYNC_NOW" ||
    type == "LIFE_COMPANION_SYNC_REQUEST"
