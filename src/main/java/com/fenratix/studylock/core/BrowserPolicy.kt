package com.fenratix.studylock.core

import java.time.Duration
import java.time.LocalDateTime

/**
 * Per-tab intervention memory, evaluated once per poll cycle.
 *
 * A blocked tab gets an escalating response:
 *   attempt 1-2 → redirect
 *   attempt 3+  → minimize
 * The attempt counter is kept per tab, so each tab is handled independently.
 */
class BrowserPolicy {
    private val newTabSeen = mutableMapOf<String, LocalDateTime>()
    private val editSeen = mutableMapOf<String, LocalDateTime>()
    private val lastAddress = mutableMapOf<String, String>()
    private val redirectedAt = mutableMapOf<String, LocalDateTime>()
    private val attempts = mutableMapOf<String, Int>()
    private val noBarSeen = mutableMapOf<String, LocalDateTime>()

    fun reset() {
        newTabSeen.clear()
        editSeen.clear()
        lastAddress.clear()
        redirectedAt.clear()
        attempts.clear()
        noBarSeen.clear()
    }

    private fun secs(a: LocalDateTime, b: LocalDateTime): Double = Duration.between(a, b).toMillis() / 1000.0

    fun decide(
        tabs: List<TabView>,
        cfg: Config,
        now: LocalDateTime,
        courseSeen: ((String) -> Unit)? = null,
    ): List<TabAction> {
        val actions = mutableListOf<TabAction>()
        val liveTabs = mutableSetOf<String>()
        val liveEdit = mutableSetOf<String>()
        val liveNoBar = mutableSetOf<String>()

        for (tab in tabs) {
            val address = tab.address
            if (address == null) {
                // No URL bar present: minimize a large window, but only after a grace period.
                liveNoBar.add(tab.id)
                // The grace clock starts at the first poll without a bar and restarts once the bar
                // reappears, because the retain step below drops the entry.
                val t0 = noBarSeen.getOrPut(tab.id) { now }
                if (tab.large && secs(t0, now) >= 5.0) {
                    actions.add(TabAction(tab.id, TabActionKind.Minimize, "This browser window"))
                }
                continue
            }

            val readUrl = Rules.addressToUrl(address)
            var url = readUrl

            if (tab.editing) {
                // While the address bar is being edited, keep judging the last committed
                // address for a grace period; with no previous address and text typed, wait.
                liveEdit.add(tab.id)
                val e0 = editSeen.getOrPut(tab.id) { now }
                if (secs(e0, now) < cfg.newTabGraceSeconds) {
                    val prev = lastAddress[tab.id]
                    if (prev != null) {
                        url = prev
                    } else if (url.isNotEmpty()) {
                        // While typing on a tab with no committed address, nothing is judged until
                        // the grace period runs out.
                        continue
                    }
                }
            } else {
                lastAddress[tab.id] = url
            }

            if (url.isEmpty() || Rules.isNewTabPage(url)) {
                // New tabs: allow a grace period before acting.
                liveTabs.add(tab.id)
                val t0 = newTabSeen.getOrPut(tab.id) { now }
                if (secs(t0, now) < cfg.newTabGraceSeconds) continue
            } else {
                // An allowed destination clears the per-tab attempt counter.
                val matchedRule = Rules.allowingRule(url, cfg.allowedSites)
                if (matchedRule != null) {
                    attempts.remove(tab.id)
                    // Only a match on the first allowed site counts as a course visit; an empty
                    // matched rule never does.
                    if (matchedRule.isNotEmpty() && cfg.allowedSites.isNotEmpty() && matchedRule == cfg.allowedSites[0]) {
                        courseSeen?.invoke(url)
                    }
                    continue
                }
            }

            // Skip tabs that were acted on within the last two seconds.
            val rt0 = redirectedAt[tab.id]
            // Acting again within two seconds would count one visit as several attempts and
            // escalate too quickly.
            if (rt0 != null && secs(rt0, now) < 2.0) continue

            // Off-limits: escalate from patience to repulsion.
            redirectedAt[tab.id] = now
            val attempt = (attempts[tab.id] ?: 0) + 1
            attempts[tab.id] = attempt
            // Attempts 1 and 2 redirect; from the third attempt on, the window is minimized.
            val kind = if (attempt > 2) TabActionKind.Minimize else TabActionKind.Redirect
            actions.add(TabAction(tab.id, kind, Rules.hostLabel(url)))
        }

        // Drop memory for tabs that no longer exist
        newTabSeen.keys.retainAll(liveTabs)
        editSeen.keys.retainAll(liveEdit)
        noBarSeen.keys.retainAll(liveNoBar)
        // The last address is kept for every tab still listed, not only editing ones, so a later
        // edit can fall back to it.
        lastAddress.keys.retainAll(tabs.map { it.id }.toSet())

        // Forget long-dead attempt records
        run {
            // Records untouched for 10 seconds are dropped along with their attempt counts, so a
            // tab left alone that long starts again at a redirect.
            val valid = redirectedAt.filterValues { secs(it, now) < 10.0 }
            val dead = redirectedAt.keys - valid.keys
            for (key in dead) {
                redirectedAt.remove(key)
                attempts.remove(key)
            }
        }

        return actions
    }
}
